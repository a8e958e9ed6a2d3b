/*
 * Rather than asserting anything, reports what the started app shows. It names the theme from
 * SplashActivity.themeId and lists every tab, marking the pager's current page. It prints the
 * title, time and visit text of each news row laid out on screen. Finally it draws the window's
 * decor view into a bitmap and saves it as a PNG.
 */
package ir.norvarix.football;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;


/**
 * The README's start command: starts the stand-in server and the app at SplashActivity under
 * Robolectric, the app's host here, then prints what the main screen holds and writes a picture of
 * it to target/main-screen.png. Surefire's default run leaves it out (its name is not a test's).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity main = Screens.startApp();
        TabLayout tabs = (TabLayout) main.findViewById(R.id.newstabs);
        ViewPager pager = (ViewPager) main.findViewById(R.id.newsviewpager);
        // getResourceEntryName turns the static themeId into the style's resource name for
        // printing.
        System.out.println("Main screen, theme " + main.getResources().getResourceEntryName(SplashActivity.themeId));
        for (int i = 0; i < tabs.getTabCount(); i++)
            System.out.println((i == pager.getCurrentItem() ? " [tab] " : "  tab  ") + tabs.getTabAt(i).getText());

        ListView rows = NewsJobsTest.rows(pager);
        // getChildCount counts only the rows laid out on screen, not every item of the adapter.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            System.out.println("  news: " + ((TextView) row.findViewById(R.id.title)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.time)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.visit)).getText());
        }

        View screen = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap throws
        // IllegalArgumentException if either side is 0.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The target folder must already exist, or FileOutputStream fails; PNG is lossless, so the
        // quality value 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/main-screen.png");
    }
}
