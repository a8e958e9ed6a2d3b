/*
 * Tests the order in which ImageLoader takes images, memory then disk cache then network, against
 * the stub server, counting downloads with requests. It also checks that a failed download ends on
 * the placeholder and that a cut-off download leaves no file in the disk cache. shown waits until
 * an ImageView holds a bitmap that was not built from a resource.
 */
package ir.norvarix.football;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import scoresstub.ScoresServer;

import static ir.norvarix.football.NewsJobsTest.requests;
import static ir.norvarix.football.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    /** Lets what the test started end before the next test begins. */
    @After
    public void settle() throws Exception {
        Screens.settle();
    }

    /** Waits for a loaded bitmap in view, not a placeholder from the app's resources. */
    static BitmapDrawable shown(ImageView view) throws Exception {
        // A drawable with a resource id above zero is a placeholder from the app. Only one decoded
        // from bytes counts as shown.
        return waitFor(() -> view.getDrawable() instanceof BitmapDrawable
                && shadowOf(view.getDrawable()).getCreatedFromResId() <= 0 ? (BitmapDrawable) view.getDrawable() : null);
    }

    @Test
    public void imagesComeFromMemoryThenDiskThenNetworkAndAFailureShowsThePlaceholder() throws Exception {
        ScoresServer.startOnce();
        Context app = RuntimeEnvironment.getApplication();
        String url = SplashActivity.apiBaseUrl + "files/msg.png";
        // The log counts the requests of every test run so far, so only the change from this count
        // is checked.
        long fetched = requests("files/msg.png");

        // Three bytes that decode to no image are put in the disk cache, so the loader must fall
        // back to the network. One new request proves that it did.
        Files.write(new DiskCache(app).fileFor(url).toPath(), new byte[]{1, 2, 3});
        ImageLoader loader = new ImageLoader(app, 30, 20);
        ImageView first = new ImageView(app);
        loader.display(url, first);
        // Until the bitmap arrives the view holds the news placeholder. This loader, built with 30
        // and 20, yields a bitmap 30 wide.
        assertEquals(R.drawable.news, shadowOf(first.getDrawable()).getCreatedFromResId());
        assertEquals(30, shown(first).getBitmap().getWidth());
        assertEquals(fetched + 1, requests("files/msg.png"));

        ImageView fromMemory = new ImageView(app);
        loader.display(url, fromMemory);
        // A second view using the same loader gets the bitmap at once, from memory, with no
        // placeholder in between.
        assertTrue(shadowOf(fromMemory.getDrawable()).getCreatedFromResId() <= 0);

        // A new loader starts with an empty memory, so it reads the file that the download left on
        // disk. No new request is made, and this constructor yields a bitmap 16 wide.
        ImageLoader fresh = new ImageLoader(app, R.drawable.teamlogo);
        ImageView fromDisk = new ImageView(app);
        fresh.display(url, fromDisk);
        assertEquals(16, shown(fromDisk).getBitmap().getWidth());
        assertEquals(fetched + 1, requests("files/msg.png"));

        // clear drops what fresh has cached, so the same URL is fetched again.
        fresh.clear();
        ImageView again = new ImageView(app);
        fresh.display(url, again);
        shown(again);
        assertEquals(fetched + 2, requests("files/msg.png"));

        ImageView missing = new ImageView(app);
        fresh.display(SplashActivity.apiBaseUrl + "files/none.png", missing);
        Drawable placeholder = missing.getDrawable();
        // For a missing file the teamlogo placeholder is set again, so the test waits for the
        // drawable to change before checking its resource.
        waitFor(() -> missing.getDrawable() != placeholder);
        assertEquals(R.drawable.teamlogo, shadowOf(missing.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aDownloadBrokenOffLeavesNoFileInTheDiskCache() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port for a server that answers once.
        try (ServerSocket broken = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket client = broken.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    while (!request.readLine().isEmpty()) ;
                    // Announces a chunked body whose first chunk is longer than the three bytes
                    // sent, then closes the socket, so the download breaks off partway.
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\nPNG".getBytes());
                } catch (Exception ignored) {
                }
            }).start();
            String url = "http://127.0.0.1:" + broken.getLocalPort() + "/broken.png";
            ImageView view = new ImageView(app);
            new ImageLoader(app, R.drawable.teamlogo).display(url, view);
            Drawable placeholder = view.getDrawable();
            waitFor(() -> view.getDrawable() != placeholder);
            // No file may remain in the disk cache for the broken URL.
            assertFalse(new DiskCache(app).fileFor(url).exists());
        }
    }
}
