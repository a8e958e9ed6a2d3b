/*
 * Starts SplashActivity with appVersion set to 1.8 and waits for the update dialog. Each test then
 * presses one of its buttons. Yes downloads the apk from apkUrl into the download folder. Yes with
 * updateMode 2 and the store installed opens the store's page. No goes on to MainActivity. After
 * each test, settle lets the work end before the static version is set back to 1.9 for later
 * tests.
 */
package ir.norvarix.football;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.support.v7.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import scoresstub.ScoresServer;

import static ir.norvarix.football.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An app older than the server's version, as on a device that has not updated yet. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    SplashActivity splash;

    @Before
    public void startAnOlderApp() throws Exception {
        ScoresServer.startOnce();
        // appVersion and updateMode are static, so they must be set before the activity is built
        // for the splash screen to read them.
        SplashActivity.appVersion = "1.8";
        SplashActivity.updateMode = -1;
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // getLatestDialog is null until a dialog is shown, and null fails instanceof, so this
        // waits for the update AlertDialog in particular.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @After
    public void restoreTheVersion() throws Exception {
        Screens.settle();
        SplashActivity.appVersion = "1.9";
    }

    @Test
    public void yesDownloadsTheApkAndOffersNoInstallWithoutTheAppsSignature() throws Exception {
        // The expected place of the download: the external download folder, named after
        // app_name_en with .apk.
        File apk = new File(Environment.getExternalStorageDirectory() + "/download/" + splash.getString(R.string.app_name_en) + ".apk");
        SettingsJobsTest.click(DialogInterface.BUTTON_POSITIVE);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The progress dialog closes when the download ends; the saved bytes must equal those
        // served at apiBaseUrl + apkUrl.
        waitFor(() -> !progress.isShowing());
        try (InputStream served = new URL(SplashActivity.apiBaseUrl + SplashActivity.apkUrl).openStream()) {
            assertArrayEquals(served.readAllBytes(), Files.readAllBytes(apk.toPath()));
        }
        // No activity is started after the download, which the test name ties to the apk lacking
        // the app's signature.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void updateTwoOpensTheStoreAppWhenItIsInstalled() throws Exception {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.farsitel.bazaar";
        // installPackage makes the shadow package manager report the store app as installed.
        shadowOf(splash.getPackageManager()).installPackage(store);
        // Set after the dialog is shown but before the click, so the mode read when the button is
        // pressed is 2 while the start itself used -1.
        SplashActivity.updateMode = 2;
        SettingsJobsTest.click(DialogInterface.BUTTON_POSITIVE);
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals("com.farsitel.bazaar", intent.getPackage());
        // The intent is aimed at the store package, and its data names this app's own package.
        assertEquals("bazaar://details?id=" + splash.getPackageName(), intent.getDataString());
    }

    @Test
    public void noGoesOnToTheMainScreen() throws Exception {
        SettingsJobsTest.click(DialogInterface.BUTTON_NEGATIVE);
        // next waits for the activity the splash screen starts and builds it, so the class check
        // below sees what was launched.
        MainActivity main = Screens.next(splash);
        assertTrue(splash.isFinishing());
        assertEquals(MainActivity.class, main.getClass());
    }
}
