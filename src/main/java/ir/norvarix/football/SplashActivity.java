/*
 * Shows the splash screen, applies the saved theme and downloads one JSON config whose arrays,
 * strings and update flags are kept in public static fields. onCreate starts ConfigLoadTask, which
 * fetches the config with fetchStream and readAll on a worker thread and hands it to parseConfig.
 * Its onPostExecute then reads updateMode and serverVersion and either offers a retry, shows the
 * update dialog, or opens MainActivity. The update dialog either starts ApkDownloadTask, which
 * saves the package to external storage and opens the installer only when hasOwnSignature matches,
 * or opens the store page through openBazaar. The stream, cache, JSON-matrix and reachability
 * helpers are public static, so they need no instance.
 */
package ir.norvarix.football;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    public static String appVersion = "1.9"; // Version of this app, compared with the server's version
    public static String siteUrl = "http://www.scores.example";
    /**
     * Base for server requests: ConfigLoadTask, the APK download and ValidationActivity each
     * append a path to it.
     */
    public static String apiBaseUrl = siteUrl + "/appscript/scores/";

    /**
     * These arrays are filled only by parseConfig and stay null when the config fetch or parse
     * fails, so readers must expect null.
     */
    public static JSONArray leagueName = null;
    public static JSONArray leagueTable = null;
    public static JSONArray tourName = null;
    public static JSONArray tourTable = null; // JSONArray that is used to store whole tour data
    public static JSONArray leaguesName = null;
    public static JSONArray leaguesTable = null;
    public static JSONArray cupName = null;
    public static JSONArray cupTable = null;
    public static JSONArray worldName = null;
    public static JSONArray leagTable = null; // JSONArray that is used to store whole data of team standings
    public static JSONArray newsArr = null;
    public static JSONArray videoArr = null;
    public static JSONArray shareArr = null;
    public static JSONArray liveScoreArr = null;
    public static JSONArray newspaperArr = null;
    public static JSONArray bestPlayerArr = null;
    public static JSONArray rankingArr = null;
    public static JSONArray tvScheduleArr = null;
    public static JSONArray userRankingArr = null;
    public static JSONArray vipUserArr = null;
    public static JSONArray advLineArr = null;

    public static String worldMenu;
    /**
     * Defaults to appVersion so that, when no config arrives, the version check in ConfigLoadTask
     * sees no difference.
     */
    public static String serverVersion = appVersion;
    /**
     * -1 means no config was parsed. parseConfig reads this key after all the arrays, so any key
     * missing before it leaves -1 and onPostExecute shows the connection error. 1 downloads the
     * APK, 2 prefers the store app, and 0 never prompts.
     */
    public static int updateMode = -1;
    /**
     * When 0, the update dialog gets a No button. Any other value leaves only Yes, and the dialog
     * is not cancelable.
     */
    public static int forceUpdate;
    public static int giveStar;
    public static String apkUrl;
    public static String advDialog;

    public static long backPressWindow = 2000L;
    public static long lastBackPressTime;

    /**
     * Style resource picked in onCreate; VideoActivity applies it with setTheme before inflating
     * its layout.
     */
    public static int themeId;
    public static String favorite;

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Read saved theme and favorite team from shared preferences
        SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        String theme = prefs.getString("Theme", "Green");

        // Pick theme style
        themeId = R.style.GreenTheme;
        if (theme.equals("Blue")) {
            themeId = R.style.BlueTheme;
        } else if (theme.equals("Sky")) {
            themeId = R.style.SkyTheme;
        } else if (theme.equals("Red")) {
            themeId = R.style.RedTheme;
        } else if (theme.equals("Black")) {
            themeId = R.style.BlackTheme;
        } else if (theme.equals("Gray")) {
            themeId = R.style.GrayTheme;
        }
        favorite = prefs.getString("FAVORITE", "");

        // Started last, so themeId and favorite are already set before the config result can open
        // MainActivity.
        new ConfigLoadTask().execute();
    }

    /**
     * Opens a connection with a 6 s connect and 4 s read timeout and returns its body stream.
     * Every exception is swallowed, including a bad URL or an HTTP error status, so the result is
     * null on any failure and callers must null-check it.
     */
    public static InputStream fetchStream(String url, String method) {

        InputStream is = null;
        try {

            URL connectURL = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) connectURL.openConnection();
            conn.setReadTimeout(4000);
            conn.setConnectTimeout(6000);
            conn.setRequestMethod(method);
            conn.setDoInput(true);

            conn.connect();

            is = conn.getInputStream();
        } catch (Exception ee) {}
        return is;
    }

    /**
     * Reads the whole stream line by line with the default charset and appends "\n" after each
     * line, so "a\r\nb" becomes "a\nb\n". It returns null on a read error. Closing the reader on
     * success also closes the stream.
     */
    public static String readAll(InputStream inputStream) {

        try {
            String strResponse = "";
            String strLine;

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            while ((strLine = reader.readLine()) != null) {
                strResponse += (strLine + "\n");
            }
            reader.close();
            return strResponse;
        } catch (Exception ee) {
            return null;
        }
    }

    /**
     * Deletes the app cache directory, including the directory itself. Errors are ignored, so the
     * caller gets no result.
     */
    public static void clearCache(Context ctx) {
        try {
            File dir = ctx.getCacheDir();
            if (dir!= null && dir.isDirectory()) {
                deleteRecursive(dir);
            }
        } catch (Exception e) {}
    }

    /**
     * Walks depth-first: each child is deleted before its directory. The first child that fails
     * stops the walk and returns false, leaving the remaining entries in place. Null, or a path
     * that is neither a file nor a directory, returns false.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        boolean done = false;
        if (fileOrDirectory!= null && fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            for (int i = 0; i < children.length; i++) {
                done = deleteRecursive(new File(fileOrDirectory, children[i]));
                if (!done) return done;
            }
            done = fileOrDirectory. delete();
        } else if (fileOrDirectory!= null && fileOrDirectory.isFile()) {
            done = fileOrDirectory.delete();
        }
        return done;
    }

    /**
     * Builds a rectangular matrix sized by the row count and the first row's length, so
     * [["a","b"],["c","d"],["e","f"]] gives 3 by 2. For an empty array, getJSONArray(0) throws and
     * the 0 by 0 matrix is returned. Shorter rows, and rows that are not arrays, leave null cells.
     */
    public static String[][] toStringMatrix(JSONArray array) {

        String[][] temp = new String[0][0];
        try {

            int[] rowColumn = new int[2];
            rowColumn[0] = array.length();
            rowColumn[1] = array.getJSONArray(0).length();

            temp = (String[][]) Array.newInstance(String.class, rowColumn);
            for (int a = 0; a < array.length(); a++) {
                try {
                    JSONArray current = array.getJSONArray(a);
                    for (int b = 0; b < current.length(); b++) {
                        temp[a][b] = current.getString(b);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return temp;
    }

    /**
     * Resolves a fixed host name on a separate thread and waits at most one second, so it blocks
     * its caller for up to that long. A failed lookup (null), a timeout, an interrupt or a task
     * error all give false.
     */
    public static boolean isOnline() {

        try {

            ExecutorService service = Executors.newSingleThreadExecutor();
            Future<InetAddress> future = service.submit(new Callable<InetAddress>() {
                InetAddress resolveHost() {

                    InetAddress resolvedAddress = null;
                    try {
                        resolvedAddress = InetAddress.getByName("google.com");
                    } catch (UnknownHostException e) {}
                    return resolvedAddress;
                }
                public InetAddress call() {
                    return resolveHost();
                }
            });

            // Its thread ends once the lookup is done, whether or not get() waits that long.
            service.shutdown();
            InetAddress in = future.get(1000, TimeUnit.MILLISECONDS); //Wait at most one second for the lookup to finish

            // Stops the lookup thread if it is still running; after a successful get the future is
            // already done and this has no effect.
            future.cancel(true);
            if (in == null || in.equals("")) {
                return false;
            } else {
                return true;
            }
        } catch (InterruptedException e) {
            return false;
        } catch (ExecutionException e) {
            return false;
        } catch (TimeoutException e) {
            return false;
        }
    }

    /**
     * Copies each key into the static fields in this order. A missing or mistyped key throws, the
     * error is swallowed and the remaining keys are skipped. Fields read before the bad key hold
     * new values, and those after it keep their previous ones.
     */
    void parseConfig(String data) {
        try {
            JSONObject jObj = new JSONObject(data);

            newsArr = jObj.getJSONArray("news_arr");
            videoArr = jObj.getJSONArray("video_arr");
            shareArr = jObj.getJSONArray("share_arr");
            leagueName = jObj.getJSONArray("leaguename");
            leagueTable = jObj.getJSONArray("leaguetable");
            tourName = jObj.getJSONArray("tourname");
            tourTable = jObj.getJSONArray("tourtable");
            leaguesName = jObj.getJSONArray("leaguesname");
            leaguesTable = jObj.getJSONArray("leaguestable");
            cupName = jObj.getJSONArray("cupname");
            cupTable = jObj.getJSONArray("cuptable");
            worldName = jObj.getJSONArray("worldname");
            leagTable = jObj.getJSONArray("leagtable");
            liveScoreArr = jObj.getJSONArray("livescore_arr");
            newspaperArr = jObj.getJSONArray("newspaper_arr");
            bestPlayerArr = jObj.getJSONArray("bestplayer_arr");
            rankingArr = jObj.getJSONArray("ranking_arr");
            tvScheduleArr = jObj.getJSONArray("tvschedule_arr");
            userRankingArr = jObj.getJSONArray("userranking_arr");
            vipUserArr = jObj.getJSONArray("vipuser_arr");
            advLineArr = jObj.getJSONArray("advline_arr");

            worldMenu = jObj.getString("worldmenu");
            serverVersion = jObj.getString("version");
            updateMode = jObj.getInt("update");
            forceUpdate = jObj.getInt("forceupdate");
            giveStar = jObj.getInt("givestar");
            apkUrl = jObj.getString("urlapk");
            advDialog = jObj.getString("advdialog");
        } catch (JSONException e) {}
    }

    /**
     * Loads the config on a worker thread, then decides on the UI thread what the splash does
     * next.
     */
    class ConfigLoadTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... str) {

            // The path carries the app version, e.g. data1.9.php for appVersion "1.9", so each app
            // version requests its own file.
            InputStream is = fetchStream(apiBaseUrl + "data" + appVersion+ ".php", "GET");
            if (is!= null) {
                String strData = readAll(is);
                if (strData!= null) {
                    parseConfig(strData);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String str) {

            // -1 survives only when the fetch, read or parse failed. The Snackbar stays until its
            // action restarts this activity, which reruns onCreate and the fetch.
            if (updateMode == -1) {

                CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.activity_splash);
                Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.connection_error_message, Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(R.string.connection_error_action, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                        startActivity(getIntent());
                    }
                }).show();
            } else if (!appVersion.equals(serverVersion) && updateMode > 0) {
                showDialog(1);
            } else {
                // Half-second pause before MainActivity opens; finish removes the splash from the
                // back stack.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(SplashActivity.this, MainActivity.class);
                        startActivity(i);
                        finish();
                    }
                }, 500L);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        AlertDialog.Builder builder;
        switch (id) {

            case 1:
                builder = new AlertDialog.Builder(SplashActivity.this);
                builder.setMessage(R.string.update_alert).setCancelable(false);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Mode 1 always downloads from apiBaseUrl plus apkUrl. Mode 2 opens the
                        // store page when the store app checked here is installed, and downloads
                        // otherwise.
                        if (SplashActivity.updateMode == 1) {
                            new ApkDownloadTask().execute(apiBaseUrl + apkUrl);
                        } else if (SplashActivity.updateMode == 2) {
                            if (isPackageInstalled("com.farsitel.bazaar")) {
                                openBazaar("VIEW");
                            } else {
                                new ApkDownloadTask().execute(apiBaseUrl + apkUrl);
                            }
                        }
                    }
                });
                // With no No button and setCancelable(false), a forced update leaves accepting as
                // the only way past the dialog.
                if (forceUpdate == 0) {
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent i = new Intent(SplashActivity.this, MainActivity.class);
                                    startActivity(i);
                                    finish();
                                }
                            }, 100);
                        }
                    });
                }
                return builder.create();
            default:
                return null;
        }
    }

    /**
     * Downloads the APK behind a horizontal percent dialog; outputFile and failed carry state from
     * doInBackground to onPostExecute.
     */
    private class ApkDownloadTask extends AsyncTask<String, Integer, Void> {

        ProgressDialog progressDialog;
        File outputFile;
        boolean failed;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(SplashActivity.this);
            progressDialog.setMessage(getString(R.string.update_message));
            progressDialog.setProgressStyle(ProgressDialog. STYLE_HORIZONTAL);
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

                // Saves into the download folder of external storage. mkdir creates only that one
                // level and does nothing when the folder already exists.
                File downloadDir = new File(Environment.getExternalStorageDirectory() + "/download/");

                downloadDir.mkdir();
                String appName = getString(R.string.app_name_en) + ".apk";
                outputFile = new File(downloadDir, appName);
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
                    // Percent of the reported length, e.g. 512000 of 1024000 bytes gives 50.
                    // Multiplying by 100 in long before dividing keeps the integer result from
                    // rounding down to 0.
                    int currProgress = (int)(total*100/fileLength);
                    progressDialog. setProgress(currProgress);
                }

                fos.flush();
                fos.close();
                is.close();
                File apkFile = new File(Environment.getExternalStorageDirectory() + "/download/" + appName);
                // The installer opens only when the file is a package with this app's name and the
                // same signatures as the installed copy. Otherwise the file stays on disk and no
                // message is shown.
                if (hasOwnSignature(apkFile)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                    startActivity(intent);
                }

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
            if (failed) Toast.makeText(SplashActivity.this, R.string.restart, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the archive's package name and signatures and compares them with the installed app's.
     * Arrays.equals needs the same signatures in the same order. An unreadable archive, missing
     * signatures or a different package name give false.
     */
    private boolean hasOwnSignature(File apk) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A package counts as installed when getPackageInfo finds it; NameNotFoundException means it
     * is absent.
     */
    public boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Builds a view or edit intent for this app's store page and restricts it to the store app's
     * package, so no other handler receives it.
     */
    public void openBazaar(String param) {
        Intent intent = null;

        if(param.equals("VIEW")){
            intent = new Intent(Intent.ACTION_VIEW);
        }else if(param.equals("EDIT")){
            intent = new Intent(Intent.ACTION_EDIT);
        }

        intent.setData(Uri.parse("bazaar://details?id=" + getPackageName()));
        intent.setPackage("com.farsitel.bazaar");
        startActivity(intent);
    }
}
