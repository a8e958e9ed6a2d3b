/*
 * Helpers shared by the Robolectric tests. waitFor polls a condition while it advances the paused
 * main looper. settle and next build on waitFor: settle drains background work between tests, and
 * next launches whatever activity a screen started. startApp brings up ScoresServer if nothing
 * answers on its port, resets SplashActivity.updateMode and follows the splash screen to the
 * activity it opens. server reads the same JSON the app gets over plain HTTP, so tests can compare
 * a screen against it. online rewrites the JVM hosts file so that google.com resolves or fails.
 */
package ir.norvarix.football;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import scoresstub.ScoresServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the app's preferences, waiting on the main looper while the app's
 * AsyncTasks run on their real threads, and opening the screens that the app starts.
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
        // The deadline is checked only after a poll, so found is always called at least once, and
        // a slow call can run one round past 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // idleFor moves the looper clock 100 ms per round, so a post delayed by 2 s runs after
            // about 20 rounds, however fast the wall clock goes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            T value = found.call();
            // Boolean.FALSE counts as not found, so a Callable<Boolean> works as a condition: it
            // returns on true and keeps waiting on false.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            if (System.currentTimeMillis() > end) throw new AssertionError("waited in vain");
            // The short real sleep lets the app's background threads make progress between looper
            // runs, because their time is not driven by the looper clock.
            Thread.sleep(20);
        }
    }

    /**
     * Waits until no other thread runs the app's code or an AsyncTask, and the main looper has run
     * what they posted, so that nothing a test started runs on into the next test.
     */
    static void settle() throws Exception {
        waitFor(() -> {
            // Threads are checked before and after the looper is idled, because running posted
            // work can start new background work; quiet holds only if nothing was busy either time
            // and the looper has nothing left.
            boolean quiet = !appThreadsBusy();
            shadowOf(Looper.getMainLooper()).idle();
            return quiet && !appThreadsBusy() && shadowOf(Looper.getMainLooper()).isIdle();
        });
    }

    private static boolean appThreadsBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // The calling thread is skipped because its own stack runs test code in
            // ir.norvarix.football, which would always count as busy.
            if (thread.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement frame : thread.getValue()) {
                String name = frame.getClassName();
                if (name.startsWith("ir.norvarix.football.") || name.startsWith("android.os.AsyncTask")) return true;
            }
        }
        return false;
    }

    /** Waits for the activity that from starts next, and runs it as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from) throws Exception {
        // getNextStartedActivity gives null until something has been started, so waitFor keeps
        // polling; Robolectric also takes the intent off its queue, so each started activity is
        // returned once.
        Intent intent = waitFor(() -> shadowOf(from).getNextStartedActivity());
        // The class comes from the intent's component name; the unchecked cast means a caller
        // expecting the wrong type fails with ClassCastException at its own assignment.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start, postCreate, resume and visible, and
        // passing the intent lets its extras reach the new screen.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the stand-in server and the app at SplashActivity, and returns the main screen. */
    static MainActivity startApp() throws Exception {
        ScoresServer.startOnce();
        // Reset before every start, so a value a test set (UpdateTest sets 2) does not carry into
        // the next start.
        SplashActivity.updateMode = -1;
        return next(Robolectric.buildActivity(SplashActivity.class).setup().get());
    }

    /** What the stand-in server answers at path under the app's apiBaseUrl, read apart from the app. */
    static JsonObject server(String path) throws Exception {
        // Built from SplashActivity.apiBaseUrl at call time, so a test that changes that field
        // also changes where this reads.
        try (InputStream in = new URL(SplashActivity.apiBaseUrl + path).openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** Takes this machine off line for the app, or back on, as its name lookups of google.com fail or work. */
    static void online(boolean on) throws Exception {
        String hosts = Files.readString(Path.of("stubs/hosts"));
        // The hosts file named by jdk.net.hosts.file is overwritten; going off line removes "
        // google.com" from the text of stubs/hosts, so only that name stops resolving and the
        // other entries stay.
        Files.writeString(Path.of(System.getProperty("jdk.net.hosts.file")), on ? hosts : hosts.replace(" google.com", ""));
        // The JVM keeps a failed lookup for ten seconds (networkaddress.cache.negative.ttl).
        if (on) waitFor(SplashActivity::isOnline);
    }
}
