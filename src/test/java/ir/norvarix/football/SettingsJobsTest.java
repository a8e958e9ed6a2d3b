/*
 * Robolectric tests of the favourite tag, settings, clear-cache, rating and leave jobs. Each test
 * starts the app through Screens.startApp against ScoresServer and checks shared preferences,
 * views, toasts and started intents. Static fields of SplashActivity (giveStar, lastBackPressTime)
 * are set directly to put the app in the state a step needs. The @After settle keeps background
 * work of one test from reaching the next. click is also used by UpdateTest.
 */
package ir.norvarix.football;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonArray;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.Permission;

import static ir.norvarix.football.Screens.prefs;
import static ir.norvarix.football.Screens.server;
import static ir.norvarix.football.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /** Lets what the test started end before the next test begins. */
    @After
    public void settle() throws Exception {
        Screens.settle();
    }

    /** Presses a button of the dialog shown last; its listener runs from the main looper. */
    static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void theFavouriteTagChoosesTheFavouritesFeed() throws Exception {
        MainActivity main = Screens.startApp();
        FavoriteActivity favorite = DrawerJobsTest.open(main, R.id.favorite);
        ((EditText) favorite.findViewById(R.id.txt_favorite)).setText("persepolis");
        favorite.findViewById(R.id.btn_submit).performClick();
        // Submitting both finishes the screen and stores the tag under FAVORITE, which the fresh
        // start below must pick up.
        assertTrue(favorite.isFinishing());
        assertEquals("persepolis", prefs().getString("FAVORITE", ""));

        // A second start is needed so the main screen builds its feeds with the saved tag in
        // effect.
        ViewPager pager = (ViewPager) Screens.startApp().findViewById(R.id.newsviewpager);
        JsonArray sections = server("data1.9.php").getAsJsonArray("news_arr");
        // Searches news_arr from its end for the section whose first field holds tp=favo; this
        // index is counted in the server's order.
        int favo = sections.size() - 1;
        while (!DrawerJobsTest.row(sections, favo)[0].contains("tp=favo")) favo--;
        // The pager shows news_arr in reverse, so section favo sits on page size-1-favo; with 5
        // sections and favo 4 this is page 0. Passing false skips the smooth scroll.
        pager.setCurrentItem(sections.size() - 1 - favo, false);
        ListView rows = NewsJobsTest.rows(pager);
        // The expected list is fetched with the same section URL plus &tag=persepolis;
        // ScoresServer filters items by that tag when tp=favo.
        JsonArray tagged = server(DrawerJobsTest.row(sections, favo)[0] + "&tag=persepolis").getAsJsonArray("news");
        // Both the count and each title in order must match, so a list in the wrong order or from
        // another section fails.
        assertEquals(tagged.size(), rows.getAdapter().getCount());
        for (int i = 0; i < tagged.size(); i++)
            assertEquals(tagged.get(i).getAsJsonObject().get("title").getAsString(), ((DataNews) rows.getAdapter().getItem(i)).getTitle());
    }

    @Test
    public void settingsAreSavedOnPauseAndApplyAtTheNextStart() throws Exception {
        MainActivity main = Screens.startApp();
        main.onNavigationItemSelected(main.findViewById(R.id.nav_view) == null ? null
                : ((android.support.design.widget.NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.setting));
        // The started intent is built into a controller that is kept, so the test can later pause
        // and resume this same SettingActivity.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class, intent).setup();
        SettingActivity settings = controller.get();
        // Robolectric gives each test a fresh preference store, so this checks that notifications
        // are on by default.
        assertTrue(((CheckBox) settings.findViewById(R.id.notifyCheck)).isChecked());

        // Passing null for the view opens each choice dialog; the checks after the pause show that
        // theme item 1 is saved as "Blue" and font item 3 as "Large".
        settings.selectTheme(null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        settings.selectFontapp(null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        SeekBar newsFont = (SeekBar) settings.findViewById(R.id.fontnewsSeekbar);
        // The bar at its maximum is saved as 24 and shown as "24", as the checks below expect.
        newsFont.setProgress(newsFont.getMax());
        ((CheckBox) settings.findViewById(R.id.notifyCheck)).setChecked(false);
        // Nothing is checked before the pause, so these checks cover saving on pause and not on
        // each change.
        controller.pause();
        assertEquals("Blue", prefs().getString("Theme", ""));
        assertEquals("Large", prefs().getString("FONT_SIZE", ""));
        assertEquals(24, prefs().getInt("FONT_NEWS", 0));
        // NOTIFY is stored as the string "false", not as a boolean, so it must be read with
        // getString.
        assertEquals("false", prefs().getString("NOTIFY", ""));
        assertEquals("24", ((TextView) settings.findViewById(R.id.fontnewsValue)).getText().toString());

        // The new start must apply the saved values: colorPrimary resolves to bluePrimary, and the
        // Large font gives a text size of 18.
        MainActivity again = Screens.startApp();
        TypedValue value = new TypedValue();
        again.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, value, true);
        assertEquals(again.getResources().getColor(R.color.bluePrimary), value.data);
        again.getTheme().resolveAttribute(android.R.attr.textSize, value, true);
        assertEquals(18f, TypedValue.complexToFloat(value.data), 0f);

        // A second SettingActivity, built without an intent, must show the saved state: the label
        // array_theme[1] for theme item 1 and notifications unchecked.
        SettingActivity reopened = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(reopened.getResources().getStringArray(R.array.array_theme)[1],
                ((TextView) reopened.findViewById(R.id.themeValue)).getText().toString());
        assertFalse(((CheckBox) reopened.findViewById(R.id.notifyCheck)).isChecked());

        // Resuming the first controller and pausing it again checks that saving works in both
        // directions, with "true" written back.
        controller.resume();
        ((CheckBox) settings.findViewById(R.id.notifyCheck)).setChecked(true);
        controller.pause();
        assertEquals("true", prefs().getString("NOTIFY", ""));
    }

    @Test
    public void rateClearCacheAndBackTwiceToLeave() throws Exception {
        SplashActivity.giveStar = 1;
        MainActivity main = Screens.startApp();
        NewsJobsTest.rows((ViewPager) main.findViewById(R.id.newsviewpager));
        android.view.Menu drawer = ((android.support.design.widget.NavigationView) main.findViewById(R.id.nav_view)).getMenu();

        // The file is created first so that it is there when the positive button of the
        // clear-cache dialog is pressed.
        File cached = new File(main.getCacheDir(), "page.tmp");
        cached.createNewFile();
        main.onNavigationItemSelected(drawer.findItem(R.id.clear_cache));
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(cached.exists());

        main.onBackPressed();
        assertEquals(main.getString(R.string.dbl_back), ShadowToast.getTextOfLatestToast());
        // Moving the first press 3 s into the past puts the next press outside the double-press
        // window, so it only warns again and the file survives. The press after it falls inside
        // the window, clears the cache and shows a dialog.
        SplashActivity.lastBackPressTime -= 3000;
        // mkdirs recreates the cache folder in case clearing it removed the folder as well.
        cached.getParentFile().mkdirs();
        cached.createNewFile();
        main.onBackPressed();
        assertTrue(cached.exists());
        main.onBackPressed();
        assertFalse(cached.exists());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The negative button of that dialog is the one that finishes the main screen.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());

        MainActivity second = Screens.startApp();
        second.onNavigationItemSelected(drawer.findItem(R.id.star));
        // With the store reachable, rating starts an ACTION_EDIT aimed at com.farsitel.bazaar and
        // saves TakeStar as "true".
        click(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(second).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, store.getAction());
        assertEquals("com.farsitel.bazaar", store.getPackage());
        assertEquals("true", prefs().getString("TakeStar", ""));
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // no installed activity handles, so the same rating path now ends in the store_not_found
        // toast. It is switched off again so that later starts are not affected.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        second.onNavigationItemSelected(drawer.findItem(R.id.star));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(second.getString(R.string.store_not_found), ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        // With TakeStar now saved, the second press within the window goes on to System.exit(0),
        // as the checks below expect, and no dialog follows.
        SplashActivity.lastBackPressTime = 0;
        second.onBackPressed();
        SecurityManager manager = System.getSecurityManager();
        // checkExit throws, so the exit becomes a SecurityException the test can catch instead of
        // ending the JVM. checkPermission allows everything, so installing and later removing the
        // manager is not blocked. The previous manager is put back in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            second.onBackPressed();
            fail("stayed");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(manager);
        }
        // The screen is already finishing when exit is called, so finish runs before System.exit.
        assertTrue(second.isFinishing());
    }
}
