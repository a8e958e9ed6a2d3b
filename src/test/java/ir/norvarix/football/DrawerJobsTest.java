/*
 * Robolectric tests of the main screen's ad line and ad dialog and of the drawer's sections, each
 * checked against the JSON the stub server returns for data1.9.php. Each test starts the app
 * through Screens, picks drawer items with open, and reads the activity that starts with next.
 * shownPage gives a pager's current page once it has a view, and row gives the first two strings
 * of a config row. The ad-dialog test swaps in LoadingWebView so that page loads finish. Static
 * fields such as MainActivity.userStatus and SplashActivity.worldMenu are set by the tests
 * themselves, and settle runs after every test.
 */
package ir.norvarix.football;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static ir.norvarix.football.Screens.next;
import static ir.norvarix.football.Screens.prefs;
import static ir.norvarix.football.Screens.server;
import static ir.norvarix.football.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerJobsTest {
    /** Lets what the test started end before the next test begins. */
    @After
    public void settle() throws Exception {
        Screens.settle();
    }

    /** A WebView whose pages load, as a device's would; Robolectric's loads none by default. */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        /**
         * Fires the client's page-finished callbacks for every URL, then records the load as the
         * base shadow does, so getLastLoadedUrl still reports it.
         */
        @Implementation
        protected void loadUrl(String url) {
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url);
        }
    }

    /**
     * Selects the drawer item with the given id, as a tap would, and returns the activity that
     * selection starts. The type parameter lets callers assign the result to ContentActivity
     * without a cast.
     */
    static <T extends android.app.Activity> T open(MainActivity main, int item) throws Exception {
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        main.onNavigationItemSelected(menu.findItem(item));
        return next(main);
    }

    /** The page a pager shows, once its view is made. */
    static Fragment shownPage(ViewPager pager) throws Exception {
        // Fragments get their views only after their transaction runs, so this returns null until
        // the current item has a view, and waitFor keeps polling until then.
        return waitFor(() -> {
            Fragment page = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
            return page.getView() != null ? page : null;
        });
    }

    /**
     * Entries past the second are ignored, and a row with fewer than two entries throws.
     */
    static String[] row(JsonArray rows, int i) {
        JsonArray row = rows.get(i).getAsJsonArray();
        return new String[]{row.get(0).getAsString(), row.get(1).getAsString()};
    }

    @Test
    public void theAdLineShowsItsColoursAndOpensItsLink() throws Exception {
        MainActivity main = Screens.startApp();
        // In the first ad row, entry 0 is the title, 2 the link, 3 the background colour and 4 the
        // text colour, as the assertions below read them.
        JsonArray ad = server("data1.9.php").getAsJsonArray("advline_arr").get(0).getAsJsonArray();
        View line = main.findViewById(R.id.advLineLL);
        TextView title = (TextView) main.findViewById(R.id.advLineTitle);
        assertEquals(View.VISIBLE, line.getVisibility());
        assertEquals(ad.get(0).getAsString(), title.getText().toString());
        assertEquals(Color.parseColor(ad.get(4).getAsString()), title.getCurrentTextColor());
        assertEquals(Color.parseColor(ad.get(3).getAsString()),
                ((ColorDrawable) main.findViewById(R.id.advLineRL).getBackground()).getColor());
        // The logo must be a downloaded bitmap 40 pixels wide, not a resource placeholder.
        assertEquals(40, ImageLoaderTest.shown((ImageView) main.findViewById(R.id.advLineLogo)).getBitmap().getWidth());

        // Tapping the line opens NewsActivity, titled with the ad's title and loading the ad's
        // link.
        line.performClick();
        NewsActivity news = next(main);
        assertEquals(ad.get(0).getAsString(), news.getTitle().toString());
        assertEquals(ad.get(2).getAsString(), shadowOf((WebView) news.findViewById(R.id.news_webview)).getLastLoadedUrl());
    }

    @Test
    @Config(shadows = LoadingWebView.class)
    public void theAdDialogShowsOncePerValueAfterItsPageLoads() throws Exception {
        Screens.startApp();
        // The dialog appears only after the startup work, so the test waits for it instead of
        // reading it at once.
        Dialog ad = waitFor(ShadowDialog::getLatestDialog);
        WebView page = (WebView) ad.findViewById(R.id.advWebview);
        assertTrue(ad.isShowing());
        assertEquals(View.VISIBLE, page.getVisibility());
        // The page is visible here only because LoadingWebView reports its load as finished.
        assertEquals(SplashActivity.apiBaseUrl + SplashActivity.advDialog, shadowOf(page).getLastLoadedUrl());
        ad.findViewById(R.id.advButtonOK).performClick();
        assertFalse(ad.isShowing());

        // Restarting with the same stored value must show no new dialog. Storing a different value
        // under DIALOG makes the next start show exactly one more.
        int shown = ShadowDialog.getShownDialogs().size();
        Screens.startApp();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        prefs().edit().putString("DIALOG", "an-older-ad.php").commit();
        Screens.startApp();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void drawerSectionsOpenTheirPages() throws Exception {
        // Status 2 is appended to every page URL as &status=2, as the expected URLs below show.
        MainActivity.userStatus = "2";
        MainActivity main = Screens.startApp();
        JsonObject config = server("data1.9.php");

        ContentActivity live = open(main, R.id.nav_Livescore);
        assertEquals("livescore", live.getIntent().getStringExtra("frag"));
        // The livescore pager opens on its third entry, so the page shown loads the URL from row
        // 2.
        WebViewFragment today = (WebViewFragment) shownPage((ViewPager) live.findViewById(R.id.viewpager));
        WebView page = (WebView) today.getView().findViewById(R.id.webView1);
        assertEquals(SplashActivity.apiBaseUrl + row(config.getAsJsonArray("livescore_arr"), 2)[0] + "&status=2",
                shadowOf(page).getLastLoadedUrl());
        // Links on the site stay in the WebView. Any other link returns true and is handed to an
        // ACTION_VIEW intent.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, SplashActivity.siteUrl + "/x.php") == false);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://elsewhere.example/"));
        Intent outside = shadowOf(live).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("http://elsewhere.example/", outside.getDataString());
        // With activity checking on, a scheme that no app resolves starts nothing and shows the
        // link_not_supported toast instead. Checking is turned off again so that later starts in
        // this test are not checked.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "no-app-opens://this"));
        assertEquals(live.getString(R.string.link_not_supported), ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        ContentActivity league = open(main, R.id.nav_League);
        // The league page nests its own TabLayout and pager, with one tab, each with an icon, per
        // leaguetable row.
        View tabbed = shownPage((ViewPager) league.findViewById(R.id.viewpager)).getView();
        TabLayout subTabs = (TabLayout) tabbed.findViewById(R.id.tabHost);
        JsonArray subPages = config.getAsJsonArray("leaguetable");
        assertEquals(subPages.size(), subTabs.getTabCount());
        for (int i = 0; i < subPages.size(); i++)
            assertTrue(subTabs.getTabAt(i).getIcon() != null);
        WebView sub = (WebView) shownPage((ViewPager) tabbed.findViewById(R.id.viewpager1)).getView().findViewById(R.id.webView1);
        // A sub page's URL joins the first league name's path with the sub page's own path.
        assertEquals(SplashActivity.apiBaseUrl + row(config.getAsJsonArray("leaguename"), 0)[0]
                + row(subPages, 0)[0] + "&status=2", shadowOf(sub).getLastLoadedUrl());

        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertTrue(menu.findItem(R.id.nav_World).isVisible());
        assertEquals(config.get("worldmenu").getAsString(), menu.findItem(R.id.nav_World).getTitle().toString());
        ContentActivity world = open(main, R.id.nav_World);
        assertEquals(config.get("worldmenu").getAsString(), world.getTitle().toString());
        // With worldMenu emptied, a freshly built MainActivity hides the World item.
        SplashActivity.worldMenu = "";
        MainActivity noWorld = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(((NavigationView) noWorld.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_World).isVisible());
    }
}
