/*
 * Shows one league's prediction pages as swipeable tabs, one page per stage in the comma-separated
 * "leag_show" extra. onCreate reads the league id, current stage and stage list from the Intent,
 * then setupPages builds one PredictionFragment per stage and opens the tab for the current stage.
 * The pager adapter lists pages in reverse order, so the last stage in the list comes first. The
 * static backLocked flag blocks both the back key and the toolbar up button while it is non-zero,
 * and a shared non-cancelable progress dialog is prepared for other code to use.
 */
package ir.norvarix.football;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PredictionActivity extends android.support.v7.app.AppCompatActivity {

    private String leagueId, leagueStage;
    private String[] leagueShows;

    /**
     * Any non-zero value makes onBackPressed and the up button do nothing, and the field is public
     * static so code outside this class can set it.
     */
    public static int backLocked = 0;
    /**
     * Public static and configured in onCreate but not shown there; it is replaced each time this
     * screen is created.
     */
    public static ProgressDialog progressDialog;


    // Pages are returned in reverse order of insertion.
    class PredictionPagerAdapter extends FragmentStatePagerAdapter {
        private final List<android.support.v4.app.Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        PredictionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            if (fragments != null && fragments.size() > 0) {
                // The index size - position - 1 reverses positions: with 3 fragments, position 0
                // maps to index 2.
                return this.fragments.get(fragments.size() - position - 1);
            } else {
                return this.fragments.get(position);
            }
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
            if (fragments != null && fragments.size() > 0) {
                // Titles are stored in the same order as fragments, so the same reversal keeps
                // each tab's title matched to its page.
                return this.titles.get(fragments.size() - position - 1);
            } else {
                return this.titles.get(position);
            }
        }

    }

    private void setupPages(ViewPager viewPager) {
        PredictionPagerAdapter adapter = new PredictionPagerAdapter(getSupportFragmentManager());
        for (int i = 0; i < leagueShows.length; i++) {
            PredictionFragment predictionFragment = new PredictionFragment();
            Bundle b = new Bundle();
            // Each page gets its own request URL, built from the league id, the signed-in user id
            // and this page's stage.
            b.putString("Url", (SplashActivity.apiBaseUrl + "user/prediction.php?command=show&leag_id=" + leagueId + "&user_id=" + MainActivity.userId + "&stage=" + leagueShows[i]));
            b.putString("leag_id", leagueId);
            b.putString("leag_week", leagueShows[i]);
            predictionFragment.setArguments(b);
            adapter.addFragment(predictionFragment, leagueShows[i]);
        }
        viewPager.setAdapter(adapter);
        // This undoes the adapter's reversal: with stages "1,2,3" and current stage "2", indexOf
        // gives 1, so 3 - 1 - 1 = 1, which is the page showing "2".
        viewPager.setCurrentItem(adapter.getCount() - Arrays.asList(leagueShows).indexOf(leagueStage) - 1, false);
    }

    @Override
    public void onBackPressed() {
        if (backLocked == 0) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the inflated views use
        // it.
        setTheme(SplashActivity.themeId);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prediction);
        setTitle(getIntent().getStringExtra("fragtitle"));

        leagueId = getIntent().getStringExtra("leag_id");
        leagueStage = getIntent().getStringExtra("leag_stage");
        // For "1,2,3" this gives three stages, and each one becomes a page and a tab.
        leagueShows = getIntent().getStringExtra("leag_show").split(",");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        final ViewPager viewPager = (ViewPager) findViewById(R.id.predviewpager);
        setupPages(viewPager);

        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);

        tabs.setupWithViewPager(viewPager);

        // With more than five stages the tabs scroll instead of being squeezed to fit.
        if (leagueShows.length > 5) {
            tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
            // The first child of the TabLayout is treated as the container whose children are the
            // individual tab views.
            ViewGroup vg = (ViewGroup) tabs.getChildAt(0);
            int tabsCount = vg.getChildCount();
            // The loop stops before the last tab, so every tab except the last gets a 60-pixel gap
            // on its right.
            for (int j = 0; j < tabsCount - 1; j++) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) vg.getChildAt(j).getLayoutParams();
                mlp.rightMargin = 60;

            }
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("لطفا منتظر بمانید . . .");
        progressDialog.setCancelable(false);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (backLocked == 0) {
                    finish();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
