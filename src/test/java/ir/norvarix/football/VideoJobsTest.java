/*
 * Follows one video through the app. It opens the video list from the drawer and checks the number
 * of its tabs against the server's video_arr. It opens the first item in VideoActivity and lets
 * the shadow media player report a set duration. It downloads the video and compares the bytes
 * with what the server serves, then checks the restart toast for a missing file. Last, it checks
 * that the share text is built from share_arr around the item's title and code.
 */
package ir.norvarix.football;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.github.rtoshiro.view.video.FullscreenVideoLayout;
import com.google.gson.JsonArray;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import static ir.norvarix.football.Screens.next;
import static ir.norvarix.football.Screens.server;
import static ir.norvarix.football.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {
    /** Lets what the test started end before the next test begins. */
    @After
    public void settle() throws Exception {
        Screens.settle();
    }

    @Test
    public void aVideoFromTheVideoTabsPlaysDownloadsAndShares() throws Exception {
        MainActivity main = Screens.startApp();
        JsonArray tabs = server("data1.9.php").getAsJsonArray("video_arr");
        ContentActivity videos = DrawerJobsTest.open(main, R.id.nav_video);
        assertTrue(videos instanceof VideolistActivity);
        assertEquals(tabs.size(), ((TabLayout) videos.findViewById(R.id.tabs)).getTabCount());
        ListView rows = NewsJobsTest.rows((ViewPager) videos.findViewById(R.id.viewpager));
        DataNews item = (DataNews) rows.getAdapter().getItem(0);
        String file = item.getUrl().split("&top90code=")[0], code = item.getUrl().split("&top90code=")[1];

        // ShadowMediaPlayer plays nothing; registering MediaInfo with a 5000 ms duration lets it
        // prepare this source, and the wait below checks that the player reports that duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(5000, 0));
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        VideoActivity video = next(videos);
        assertEquals(item.getTitle(), video.getIntent().getStringExtra("fragtitle"));
        FullscreenVideoLayout player = (FullscreenVideoLayout) video.findViewById(R.id.videoview);
        waitFor(() -> player.getDuration() == 5000);

        // The saved name is the last path segment with its query cut off; for
        // ".../files/a.mp4?v=7" it is "a.mp4", in download/ScoresVideo.
        File saved = new File(Environment.getExternalStorageDirectory() + "/download/ScoresVideo/"
                + file.substring(file.lastIndexOf('/') + 1).split("\\?")[0]);
        video.onOptionsItemSelected(new RoboMenuItem(R.id.action_download));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(video.getString(R.string.dlvideoprogress), shadowOf(progress).getMessage().toString());
        // The progress dialog closes when the download ends, and then the file must match the
        // served bytes exactly.
        waitFor(() -> !progress.isShowing());
        try (InputStream served = new URL(file).openStream()) {
            assertArrayEquals(served.readAllBytes(), Files.readAllBytes(saved.toPath()));
        }
        // Points the screen at a file name the test expects the server not to have, so
        // ScoresServer answers 404 and the app shows the restart toast.
        video.videoUrl = SplashActivity.apiBaseUrl + "files/none.mp4";
        video.onOptionsItemSelected(new RoboMenuItem(R.id.action_download));
        waitFor(() -> video.getString(R.string.restart).equals(ShadowToast.getTextOfLatestToast()));

        video.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        // Sharing goes through a chooser, so the share intent itself sits in the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(video).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        JsonArray texts = server("data1.9.php").getAsJsonArray("share_arr");
        // The share text is the second field of share_arr row 0, the title, row 1's second field,
        // the code and row 2's second field, joined with nothing in between.
        assertEquals(DrawerJobsTest.row(texts, 0)[1] + item.getTitle() + DrawerJobsTest.row(texts, 1)[1] + code
                + DrawerJobsTest.row(texts, 2)[1], share.getStringExtra(Intent.EXTRA_TEXT));
        // Downloading, the failed download and sharing all leave the video screen open.
        assertFalse(video.isFinishing());
    }
}
