/*
 * Tests the news pages: the order and mode of the tabs, the content and images of rows,
 * pull-to-refresh, the retry bar of a failing feed, and opening a row online and offline. rows
 * waits for the list on the pager's current page to fill. requests counts successful GETs of a
 * path in the stub server's log. refresh calls the swipe listener directly. MainScreenTest and
 * ImageLoaderTest reuse rows and requests.
 */
package ir.norvarix.football;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import scoresstub.ScoresServer;

import static ir.norvarix.football.Screens.next;
import static ir.norvarix.football.Screens.online;
import static ir.norvarix.football.Screens.prefs;
import static ir.norvarix.football.Screens.server;
import static ir.norvarix.football.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewsJobsTest {
    /** Lets what the test started end before the next test begins. */
    @After
    public void settle() throws Exception {
        Screens.settle();
    }

    /**
     * Returns null until the page has a view and its list has at least one child view, so callers
     * can read child 0 at once.
     */
    static ListView rows(ViewPager pager) throws Exception {
        return waitFor(() -> {
            View page = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
            ListView list = page == null ? null : (ListView) page.findViewById(R.id.list_view);
            return list != null && list.getChildCount() > 0 ? list : null;
        });
    }

    /**
     * Counts only GET lines for /appscript/scores/ plus the exact path that were answered with
     * 200. The log is read anew on each call and covers every test run so far.
     */
    static long requests(String path) throws Exception {
        return Files.readAllLines(Path.of("target/stub-server.log")).stream()
                .filter(line -> line.equals("GET /appscript/scores/" + path + " -> 200")).count();
    }

    /** Pulls the list in page down, as a user does to refresh it. */
    static void refresh(View page) throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) page.findViewById(R.id.refresh2);
        // The listener is held in the private mListener field, which is read by reflection and
        // then called as a swipe gesture would call it. This depends on that field's name in the
        // support library.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    @Test
    public void newsTabsRunInReverseScrollAndShowRowsThatRefresh() throws Exception {
        MainActivity main = Screens.startApp();
        JsonArray sections = server("data1.9.php").getAsJsonArray("news_arr");
        TabLayout tabs = (TabLayout) main.findViewById(R.id.newstabs);
        assertEquals(TabLayout.MODE_SCROLLABLE, tabs.getTabMode());
        // Tabs run in reverse: tab i shows the title of section size-1-i, so with three sections
        // tab 0 shows the title of section 2.
        for (int i = 0; i < sections.size(); i++)
            assertEquals(sections.get(sections.size() - 1 - i).getAsJsonArray().get(1).getAsString(),
                    tabs.getTabAt(i).getText().toString());

        ViewPager pager = (ViewPager) main.findViewById(R.id.newsviewpager);
        ListView rows = rows(pager);
        // The pager still opens on the first section's feed, whose first row is checked field by
        // field.
        String feed = sections.get(0).getAsJsonArray().get(0).getAsString();
        JsonObject first = server(feed).getAsJsonArray("news").get(0).getAsJsonObject();
        View row = rows.getChildAt(0);
        assertEquals(first.get("title").getAsString(), ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(first.get("visit").getAsString(), ((TextView) row.findViewById(R.id.visit)).getText().toString());
        assertEquals(first.get("time").getAsString(), ((TextView) row.findViewById(R.id.time)).getText().toString());
        BitmapDrawable image = ImageLoaderTest.shown((ImageView) row.findViewById(R.id.image_news));
        // News images arrive as bitmaps 90 wide and 70 high.
        assertEquals(90, image.getBitmap().getWidth());
        assertEquals(70, image.getBitmap().getHeight());

        long loads = requests(feed);
        // Refreshing drops the adapter at once. The list then refills from a new download of the
        // same feed, which adds one request to the log.
        refresh((View) rows.getParent());
        assertEquals(null, rows.getAdapter());
        rows(pager);
        assertEquals(loads + 1, requests(feed));
    }

    @Test
    public void aFeedThatFailsOffersRetryAndMayBeRefreshed() throws Exception {
        // The stub server must be running before the feed is fetched, because this test builds its
        // host directly instead of starting the app.
        ScoresServer.startOnce();
        FavoriteActivity host = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        // The adapter is static, so any adapter left by an earlier test is cleared first.
        NewsListFragment.newsAdapter = null;
        NewsListFragment feed = new NewsListFragment();
        Bundle args = new Bundle();
        // A feed URL that fails to load makes the fragment show a snackbar with an action, which
        // the test waits for below.
        args.putString("Url", SplashActivity.apiBaseUrl + "none.php");
        args.putString("Type", "news");
        feed.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, feed).commitNow();
        waitFor(() -> host.findViewById(android.support.design.R.id.snackbar_action));
        // Refreshing after the failure also clears the list's adapter.
        refresh(feed.getView());
        assertEquals(null, ((ListView) feed.getView().findViewById(R.id.list_view)).getAdapter());
    }

    @Test
    public void aNewsRowOpensItsPageAtTheNewsFontSizeAndOfflineOffersRetry() throws Exception {
        // The stored FONT_NEWS value becomes the news page's default font size.
        prefs().edit().putInt("FONT_NEWS", 20).commit();
        MainActivity main = Screens.startApp();
        ListView rows = rows((ViewPager) main.findViewById(R.id.newsviewpager));
        DataNews item = (DataNews) rows.getAdapter().getItem(0);

        rows.performItemClick(rows.getChildAt(0), 0, 0);
        NewsActivity news = next(main);
        assertEquals(item.getTitle(), news.getTitle().toString());
        WebView page = (WebView) news.findViewById(R.id.news_webview);
        assertEquals(item.getUrl(), shadowOf(page).getLastLoadedUrl());
        assertEquals(20, page.getSettings().getDefaultFontSize());

        // Offline, a tap starts no activity and shows a retry snackbar, and retry finishes
        // MainActivity and starts a new one. The finally block goes back online so that later
        // tests do not run offline.
        online(false);
        try {
            rows.performItemClick(rows.getChildAt(0), 0, 0);
            View retry = waitFor(() -> main.findViewById(android.support.design.R.id.snackbar_action));
            assertEquals(null, shadowOf(main).getNextStartedActivity());
            retry.performClick();
            assertTrue(main.isFinishing());
            assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        } finally {
            online(true);
        }
    }
}
