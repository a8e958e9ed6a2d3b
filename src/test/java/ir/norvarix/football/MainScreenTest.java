/*
 * Checks that startup with the stub server's config opens MainActivity with one news tab per
 * news_arr section, with the first section's tab selected and its feed's rows listed in order.
 */
package ir.norvarix.football;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static ir.norvarix.football.Screens.server;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /** Lets what the test started end before the next test begins. */
    @After
    public void settle() throws Exception {
        Screens.settle();
    }

    @Test
    public void configFromServerOpensMainWithNewsTabsAndFirstFeed() throws Exception {
        MainActivity main = Screens.startApp();
        JsonArray sections = server("data1.9.php").getAsJsonArray("news_arr");

        TabLayout tabs = (TabLayout) main.findViewById(R.id.newstabs);
        ViewPager pager = (ViewPager) main.findViewById(R.id.newsviewpager);
        assertEquals(sections.size(), tabs.getTabCount());
        // Each section is an array whose entry 1 is the tab title and entry 0 the feed path.
        String firstTitle = sections.get(0).getAsJsonArray().get(1).getAsString();
        assertEquals(firstTitle, tabs.getTabAt(pager.getCurrentItem()).getText().toString());

        // rows waits until the current page's list has children, so getChildAt(0) below exists.
        ListView rows = NewsJobsTest.rows(pager);
        JsonArray news = server(sections.get(0).getAsJsonArray().get(0).getAsString()).getAsJsonArray("news");
        assertEquals(news.size(), rows.getAdapter().getCount());
        assertEquals(news.get(0).getAsJsonObject().get("title").getAsString(),
                ((TextView) rows.getChildAt(0).findViewById(R.id.title)).getText().toString());
    }
}
