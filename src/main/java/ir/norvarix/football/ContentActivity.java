/*
 * Shows one titled tab per entry of a SplashActivity data table, chosen by the "frag" intent
 * extra, inside a ViewPager linked to a TabLayout. Each entry row holds a path, which is appended
 * to SplashActivity.apiBaseUrl, and a tab title. populatePager turns every row into a fragment
 * that fits the kind: a news or video list, a nested tabbed pager built from a second table, or a
 * web view. ContentPagerAdapter shows those fragments in the reverse of the order they were added.
 * The pager then opens on the page made from the first row, or for livescore on the third row.
 */
package ir.norvarix.football;

import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ContentActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * fragment holds the "frag" extra and is read again in populatePager. pages rows are [path,
     * title]; subPages is filled only for the nested kinds, with rows of [path suffix, logo].
     */
    private String fragment;
    private String[][] pages, subPages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(SplashActivity.themeId);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);

        // When offline, an indefinite snackbar is shown, but the screen is still built. Its action
        // restarts the activity with the same intent, and so with the same extras.
        if (!SplashActivity.isOnline()) {
            Snackbar.make((CoordinatorLayout) findViewById(R.id.content_coordinatorLayout),
                    R.string.connection_error_message, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.connection_error_action, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                            startActivity(getIntent());
                        }
                    }).show();
        }

        setTitle(getIntent().getStringExtra("fragtitle"));
        fragment = getIntent().getStringExtra("frag");
        // The intent must carry a "frag" extra that matches one of these cases, because pages is
        // read without a check further down.
        switch (fragment) {
            case "news":
                pages = SplashActivity.toStringMatrix(SplashActivity.newsArr);
                break;
            case "video":
                pages = SplashActivity.toStringMatrix(SplashActivity.videoArr);
                break;
            case "newspaper":
                pages = SplashActivity.toStringMatrix(SplashActivity.newspaperArr);
                break;
            case "ranking":
                pages = SplashActivity.toStringMatrix(SplashActivity.rankingArr);
                break;
            case "tvschedule":
                pages = SplashActivity.toStringMatrix(SplashActivity.tvScheduleArr);
                break;
            case "bestplayer":
                pages = SplashActivity.toStringMatrix(SplashActivity.bestPlayerArr);
                break;
            case "livescore":
                pages = SplashActivity.toStringMatrix(SplashActivity.liveScoreArr);
                break;
            case "userranking":
            // Both ranking kinds load the same table; they differ only in the URL built in
            // populatePager.
            case "userrankingperiodic":
                pages = SplashActivity.toStringMatrix(SplashActivity.userRankingArr);
                break;
            // These five kinds also load subPages, whose rows are combined with every page row in
            // populatePager.
            case "league":
                pages = SplashActivity.toStringMatrix(SplashActivity.leagueName);
                subPages = SplashActivity.toStringMatrix(SplashActivity.leagueTable);
                break;
            case "tour":
                pages = SplashActivity.toStringMatrix(SplashActivity.tourName);
                subPages = SplashActivity.toStringMatrix(SplashActivity.tourTable);
                break;
            case "world":
                pages = SplashActivity.toStringMatrix(SplashActivity.worldName);
                subPages = SplashActivity.toStringMatrix(SplashActivity.leagTable);
                break;
            case "leagues":
                pages = SplashActivity.toStringMatrix(SplashActivity.leaguesName);
                subPages = SplashActivity.toStringMatrix(SplashActivity.leaguesTable);
                break;
            case "cup":
                pages = SplashActivity.toStringMatrix(SplashActivity.cupName);
                subPages = SplashActivity.toStringMatrix(SplashActivity.cupTable);
                break;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        populatePager(viewPager);

        TabLayout tabLayout = (TabLayout) (findViewById(R.id.tabs));
        tabLayout.setupWithViewPager(viewPager);
        // With more than five tabs they scroll, and each tab except the last gets a 60-pixel right
        // margin. The loop stops at getChildCount() - 1, so with seven tabs, tabs 0 to 5 get the
        // margin and tab 6 does not. The tab strip is taken as the TabLayout's first child.
        if (pages.length > 5) {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
            for (int i = 0; i < tabStrip.getChildCount() - 1; i++) {
                View tabView = tabStrip.getChildAt(i);
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tabView.getLayoutParams();
                p.rightMargin = 60;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    private void populatePager(ViewPager vPager) {
        ContentPagerAdapter adapter = new ContentPagerAdapter(getSupportFragmentManager());
        // Each page row gives one fragment, titled pages[i][1]. Inside the branches the local
        // variable fragment shadows the field, which is why the Type argument uses this.fragment.
        for (int i = 0; i < pages.length; i++) {
            if (fragment.equals("news") || fragment.equals("video")) {
                NewsListFragment fragment = new NewsListFragment();
                Bundle args = new Bundle();
                args.putString("Url", SplashActivity.apiBaseUrl + pages[i][0]);
                args.putString("Type", this.fragment);
                fragment.setArguments(args);
                adapter.addFragment(fragment, pages[i][1]);
            } else if (fragment.equals("league") || fragment.equals("leagues") || fragment.equals("tour")
                    || fragment.equals("world") || fragment.equals("cup")) {
                // Each page receives the full set of subPages. For example, page path "a/" with
                // suffix "x.php" gives apiBaseUrl + "a/x.php", and the logos are passed in the
                // same order.
                String[] suburl = new String[subPages.length];
                String[] sublogo = new String[subPages.length];
                for (int j = 0; j < subPages.length; j++) {
                    suburl[j] = SplashActivity.apiBaseUrl + pages[i][0] + subPages[j][0];
                    sublogo[j] = subPages[j][1];
                }
                TabbedPagerFragment fragment = new TabbedPagerFragment();
                Bundle args = new Bundle();
                args.putStringArray("Urls_in", suburl);
                args.putStringArray("Urls_in_logo", sublogo);
                fragment.setArguments(args);
                adapter.addFragment(fragment, pages[i][1]);
            } else if (fragment.equals("userranking")) {
                WebViewFragment fragment = new WebViewFragment();
                Bundle args = new Bundle();
                // The user id is joined to the page path with "&", and the periodic variant below
                // also adds a bare "&periodic" flag.
                args.putString("Url", SplashActivity.apiBaseUrl + pages[i][0] + "&user_id=" + MainActivity.userId);
                fragment.setArguments(args);
                adapter.addFragment(fragment, pages[i][1]);
            } else if (fragment.equals("userrankingperiodic")) {
                WebViewFragment fragment = new WebViewFragment();
                Bundle args = new Bundle();
                args.putString("Url", SplashActivity.apiBaseUrl + pages[i][0] + "&user_id=" + MainActivity.userId + "&periodic");
                fragment.setArguments(args);
                adapter.addFragment(fragment, pages[i][1]);
            } else {
                // Every other kind becomes a plain web view of apiBaseUrl plus the page path.
                WebViewFragment fragment = new WebViewFragment();
                Bundle args = new Bundle();
                args.putString("Url", SplashActivity.apiBaseUrl + pages[i][0]);
                fragment.setArguments(args);
                adapter.addFragment(fragment, pages[i][1]);
            }
        }

        vPager.setAdapter(adapter);

        // The adapter reverses order, so position getCount()-1 shows pages[0] and getCount()-3
        // shows pages[2]; with five pages those are positions 4 and 2.
        if (fragment.equals("livescore"))
            vPager.setCurrentItem(adapter.getCount() - 3, false);
        else
            vPager.setCurrentItem(adapter.getCount() - 1, false);
    }

    /**
     * Keeps fragments and titles in the order they were added and exposes them reversed by
     * position.
     */
    class ContentPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * fragments and titles are parallel lists that are only filled through addFragment.
         */
        private final List<android.support.v4.app.Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public ContentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // pages are shown in reverse order of addition
        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            // With three fragments, position 0 maps to index 2 and position 2 to index 0. The else
            // branch runs only when the list is empty, and then getCount is 0.
            if (fragments != null && fragments.size() > 0)
                return fragments.get(fragments.size() - position - 1);
            else
                return fragments.get(position);
        }

        /**
         * Titles and fragments are appended together so both lists stay the same length;
         * getPageTitle indexes titles using fragments.size().
         */
        public void addFragment(android.support.v4.app.Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            // The count comes from fragments, and titles always has the same length.
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Uses the same reversed mapping as getItem, so each tab's title matches its page.
            if (fragments != null && fragments.size() > 0)
                return titles.get(fragments.size() - position - 1);
            else
                return titles.get(position);
        }
    }
}
