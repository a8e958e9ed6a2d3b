package ir.norvarix.football;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the app's preferences, and waiting on the main looper while the app's
 * AsyncTasks run on their real threads.
 */
final class Screens {

    static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Runs the main looper (its clock moving on, so delayed posts run too) until found gives a
     * value other than null or false, for at most 20 seconds.
     */
    static <T> T waitFor(Callable<T> found) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            T value = found.call();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            if (System.currentTimeMillis() > end) throw new AssertionError("waited in vain");
            Thread.sleep(20);
        }
    }
}
