/*
 * Shows a list of URLs as swipeable WebViewFragment pages with icon tabs, in reverse order of the
 * "Urls_in" argument. setupPages adds one page per URL to TabPagerAdapter, which maps pager
 * position p to list index size − p − 1, and opens on the last position, which shows the first
 * URL. onCreateView links the TabLayout to the pager and sets each tab's icon from the drawable
 * names in "Urls_in_logo", reversed the same way so icons stay with their pages.
 */
package ir.norvarix.football;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class TabbedPagerFragment extends android.support.v4.app.Fragment {
    private String[] urls;

    private void setupPages(ViewPager viewPager) {
        // The child fragment manager is used because the pages are nested inside this fragment.
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getChildFragmentManager());

        for (int i = 0; i < urls.length; i++) {
            WebViewFragment webViewFragment = new WebViewFragment();
            Bundle args = new Bundle();
            args.putString("Url", urls[i]);
            webViewFragment.setArguments(args);
            // Titles are empty, so the tabs show only their icons.
            pagerAdapter.addFragment(webViewFragment, "");
        }
        viewPager.setAdapter(pagerAdapter);
        // Opens without animation on the last position, e.g. with 3 URLs, position 2, which the
        // adapter maps to urls[0].
        viewPager.setCurrentItem(pagerAdapter.getCount() - 1, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        urls = getArguments().getStringArray("Urls_in");
        String[] logoNames = getArguments().getStringArray("Urls_in_logo");
        View v = inflater.inflate(R.layout.fragment_three, container, false);
        ViewPager viewPager = (ViewPager) v.findViewById(R.id.viewpager1);
        setupPages(viewPager);
        TabLayout tabs = (TabLayout) v.findViewById(R.id.tabHost);
        tabs.setupWithViewPager(viewPager);

        int logoCount = logoNames.length;

        // Tabs are in reverse order, so their icons are taken from the end of the list.
        for (int i = 0; i < logoCount; i++) {
            // Each drawable is looked up by name in this app's package; e.g. with logos [a, b, c],
            // tab 0 gets c and tab 2 gets a, the same as their pages.
            tabs.getTabAt(i).setIcon(getResources().getIdentifier(logoNames[logoCount - i - 1], "drawable", getContext().getPackageName()));
        }
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Keeps pages and titles in the order they were added and serves them back to front. As a
     * state pager adapter, pages it hands out may be destroyed and rebuilt from saved state.
     */
    class TabPagerAdapter extends FragmentStatePagerAdapter {
        private final List<android.support.v4.app.Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        TabPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            // Position p maps to index size − p − 1, e.g. with 3 pages, position 0 gives the last
            // page added.
            if (fragments != null && fragments.size() > 0)
                return this.fragments.get(fragments.size() - position - 1);
            else
                return this.fragments.get(position);
        }

        void addFragment(android.support.v4.app.Fragment fragment, String title) {
            this.fragments.add(fragment);
            this.titles.add(title);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles use the same reversed mapping as the pages, so each title matches its page.
            if (fragments != null && fragments.size() > 0)
                return this.titles.get(fragments.size() - position - 1);
            else
                return this.titles.get(position);
        }
    }
}
