/*
 * Plays a video whose address and code arrive together in the "url" extra, using
 * FullscreenVideoLayout with the theme chosen in SplashActivity. The options menu either downloads
 * the video file to external storage through VideoDownloadTask, shares a text built from
 * MainActivity.shareTexts around the title and code, or closes the screen.
 */
package ir.norvarix.football;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.github.rtoshiro.view.video.FullscreenVideoLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VideoActivity extends AppCompatActivity {

    FullscreenVideoLayout videoView;
    String fragTitle, url, videoUrl, videoCode;

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the inflated views use
        // it.
        setTheme(SplashActivity.themeId);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar1);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent myIntent1 = getIntent();
        fragTitle = myIntent1.getStringExtra("fragtitle");
        url = myIntent1.getStringExtra("url");
        // The extra holds the address and the code joined by the marker used in split, so X,
        // marker, Y gives videoUrl X and videoCode Y.
        String[] splitVideoUrl = url.split("&top90code=");
        videoUrl = splitVideoUrl[0];
        videoCode = splitVideoUrl[1];

        videoView = (FullscreenVideoLayout) findViewById(R.id. videoview);
        videoView.setActivity(this);
        try {
            videoView.setVideoPath(videoUrl);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.restart, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_video, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.action_download) {
            new VideoDownloadTask().execute(videoUrl);
        } else if (id == R.id.action_share) {
            Intent share = new Intent(Intent. ACTION_SEND);
            share.setType("text/plain");

            // Only the second column of the first three rows of shareTexts is used: as text before
            // the title, between the title and the code, and after the code.
            String share_link = MainActivity.shareTexts[0][1] + fragTitle + MainActivity.shareTexts[1][1] + videoCode + MainActivity.shareTexts[2][1];
            share.putExtra(Intent.EXTRA_TEXT, share_link);
            startActivity(Intent.createChooser(share, "Share this via"));
        } else if (id == android.R.id.home) {
            finish();
        }
        // Every item, handled or not, still goes to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Same flow as the APK download in SplashActivity, but it saves into a ScoresVideo subfolder,
     * uses a cancelable dialog and has no installer step.
     */
    private class VideoDownloadTask extends AsyncTask<String, Integer, Void> {

        ProgressDialog progressDialog;
        File outputFile;
        boolean failed;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(VideoActivity. this);
            progressDialog.setMessage(getString(R.string.dlvideoprogress));
            progressDialog.setProgressStyle(ProgressDialog. STYLE_HORIZONTAL);
            progressDialog.setCancelable(true);
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... sUrl) {

            try {
                URL url = new URL(sUrl[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.connect();

                File downloadDir = new File(Environment.getExternalStorageDirectory() + "/download/ScoresVideo/");

                // mkdirs creates both the download folder and its subfolder when they are missing.
                downloadDir.mkdirs();
                // Takes the last path segment and drops any query or fragment, so
                // ".../clips/goal.mp4?q=1#t" gives "goal.mp4".
                String fileName = sUrl[0].substring(sUrl[0].lastIndexOf('/') + 1).split("\\?")[0].split("#")[0];
                outputFile = new File(downloadDir, fileName);
                if (outputFile.exists()) {
                    outputFile.delete();
                }

                FileOutputStream fos = new FileOutputStream(outputFile);
                InputStream is = connection.getInputStream();
                int fileLength = connection.getContentLength();
                byte data[] = new byte[1024];
                int dataLength = 0;
                long total = 0;
                while ((dataLength = is.read(data)) != - 1) {
                    total += dataLength;
                    fos.write(data, 0, dataLength);
                    // Percent is computed in long before the int cast, so 3 MB of 12 MB gives 25.
                    int currProgress = (int)(total*100/fileLength);
                    progressDialog. setProgress(currProgress);
                }

                fos.flush();
                fos.close();
                is.close();

            } catch (IOException e) {
                e.printStackTrace();
                // No partial file is kept, and onPostExecute reports the failure.
                failed = true;
                if (outputFile != null) outputFile.delete();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (failed) Toast.makeText(VideoActivity.this, R.string.restart, Toast.LENGTH_LONG).show();
        }
    }
}
