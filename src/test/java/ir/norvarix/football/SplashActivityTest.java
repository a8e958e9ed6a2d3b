/*
 * Checks two things in SplashActivity. It must apply the theme saved in preferences. When
 * apiBaseUrl points at a host with no backend, it must show a snackbar with the connection error
 * message, whose action restarts the splash screen.
 */
package ir.norvarix.football;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static ir.norvarix.football.Screens.prefs;
import static ir.norvarix.football.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /** Lets what the test started end before the next test begins. */
    @After
    public void settle() throws Exception {
        Screens.settle();
    }

    @Test
    public void startsInSavedThemeAndOffersRetryWhenNoBackendAnswers() throws Exception {
        prefs().edit().putString("Theme", "Blue").commit();
        String apiBaseUrl = SplashActivity.apiBaseUrl;
        // The .example top-level domain is reserved and never resolves, so the app's request
        // always fails.
        SplashActivity.apiBaseUrl = "http://no-backend.example/";
        SplashActivity.updateMode = -1;
        try {
            final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // themeId is static and is set while the splash screen is created, before any network
            // reply.
            assertEquals(R.style.BlueTheme, SplashActivity.themeId);

            // Polls until the snackbar's action view exists, that is, until the failed request has
            // reported back on the main looper.
            View retry = waitFor(() -> splash.findViewById(android.support.design.R.id.snackbar_action));
            TextView message = (TextView) splash.findViewById(android.support.design.R.id.snackbar_text);
            assertEquals(splash.getString(R.string.connection_error_message), message.getText().toString());
            // Retry finishes this splash screen and starts a new SplashActivity, instead of
            // retrying in place.
            retry.performClick();
            assertTrue(splash.isFinishing());
            assertEquals(SplashActivity.class.getName(),
                    shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // apiBaseUrl is a static field, so it is put back even when a check fails, keeping
            // later tests pointed at the real server address.
            SplashActivity.apiBaseUrl = apiBaseUrl;
        }
    }
}
