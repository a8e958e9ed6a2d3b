package ir.norvarix.football;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.ronash.pushe.Pushe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen with news tabs built from SplashActivity.newsArr, a navigation drawer that opens
 * ContentActivity sections, and profile and unread-message checks for a stored user id. Most user
 * state sits in static fields, so other activities read the same values.
 */
public class MainActivity extends android.support.v7.app.AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private String[][] sectionData;
    public static String[][] shareTexts;
    SharedPreferences prefs;
    /**
     * ProfileLoadTask fills these from the profile response. They stay empty when no user id is
     * stored or the response cannot be read.
     */
    public static String userName = "", userMobile = "", userCity = "", userSex = "", userStatus = "";
    /**
     * A userId of "None" means no stored user. lastArrival defaults to "1", the same default used
     * when no arrival is saved for a mobile. MessageActivity saves lastMessageId as READID.
     */
    public static String lastArrival = "1", userId = "None", lastMessageId = "0";
    /**
     * hasNewMessage holds "None", "true" or "false" as text, not a boolean. contentType is passed
     * to every news tab as its Type argument.
     */
    String hasNewMessage = "None", contentType="news";
    Menu optionsMenu = null;
    /**
     * Static so MessageActivity can stop the blinking badge. It is null until a new message has
     * been reported.
     */
    public static MenuItem newMessageItem=null;


    /**
     * Creates one NewsListFragment per row of sectionData. Column 0 is appended to apiBaseUrl as
     * the tab's Url and column 1 is the tab title.
     */
    private void setupViewPager(ViewPager viewPager) {
        MainActivity.SectionsPagerAdapter adapter = new MainActivity.SectionsPagerAdapter(getSupportFragmentManager());
        for (int i = 0; i < sectionData.length; i++) {
            NewsListFragment newsF = new NewsListFragment();
            Bundle args = new Bundle();
            args.putString("Url", SplashActivity.apiBaseUrl + sectionData[i][0]);
            args.putString("Type", contentType);
            newsF.setArguments(args);
            adapter.addFragment(newsF, sectionData[i][1]);
        }
        viewPager.setAdapter(adapter);
        // The adapter serves fragments in reverse order, so the last page is the first section
        // added. Selecting getCount() - 1 opens on that section: with 4 sections, page 3 maps
        // to list index 0.
        viewPager.setCurrentItem(adapter.getCount() - 1, false);
    }

    /**
     * Keeps fragments and titles in two parallel lists. addFragment adds to both, so the same
     * index always names the same tab.
     */
    class SectionsPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position is mirrored: with 3 fragments, position 0 returns index 2 and position 2
            // returns index 0. getPageTitle mirrors titles the same way, so a tab's title and
            // content stay paired.
            return fragments != null && fragments.size() > 0 ? fragments.get(fragments.size() - position - 1)
                    : fragments.get(position);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return fragments != null && fragments.size() > 0 ? titles.get(fragments.size() - position - 1)
                    : titles.get(position);
        }
    }

    /**
     * mode must be "VIEW" or "EDIT"; any other value leaves intent null. The intent is bound to
     * one store app package; if no activity there handles the details URI, a toast says so.
     */
    public void openStorePage(String mode) {
        Intent intent = null;
        if (mode.equals("VIEW")) {
            intent = new Intent(Intent.ACTION_VIEW);
        } else if (mode.equals("EDIT")) {
            intent = new Intent(Intent.ACTION_EDIT);
        }
        assert intent != null;
        intent.setData(Uri.parse("bazaar://details?id=" + getPackageName()));
        intent.setPackage("com.farsitel.bazaar");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.store_not_found, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Each drawer entry opens ContentActivity with a "frag" key choosing the section and a
        // "fragtitle" for its toolbar. The world entry reuses SplashActivity.worldMenu as both
        // menu label and title.
        if (id == R.id.nav_Livescore) {
            Intent intent = new Intent(this, ContentActivity.class);
            intent.putExtra("frag", "livescore");
            intent.putExtra("fragtitle", "\u0646\u062a\u0627\u06cc\u062c \u0632\u0646\u062f\u0647");
            startActivity(intent);
        } else if (id == R.id.nav_League) {
            Intent intent = new Intent(this, ContentActivity.class);
            intent.putExtra("frag", "league");
            intent.putExtra("fragtitle", "\u0644\u06cc\u06af\u0647\u0627\u06cc \u0627\u0635\u0644\u06cc");
            startActivity(intent);
        } else if (id == R.id.nav_Leagues) {
            Intent intent = new Intent(this, ContentActivity.class);
            intent.putExtra("frag", "leagues");
            intent.putExtra("fragtitle", "\u0633\u0627\u06cc\u0631 \u0644\u06cc\u06af\u0647\u0627");
            startActivity(intent);
        } else if (id == R.id.nav_Cup) {
            Intent intent = new Intent(this, ContentActivity.class);
            intent.putExtra("frag", "cup");
            intent.putExtra("fragtitle", "\u062c\u0627\u0645\u0647\u0627\u06cc \u062d\u0630\u0641\u06cc");
            startActivity(intent);
        } else if (id == R.id.nav_Tour) {
            Intent intent = new Intent(this, ContentActivity.class);
            intent.putExtra("frag", "tour");
            intent.putExtra("fragtitle", "\u062a\u0648\u0631\u0646\u0645\u0646\u062a \u0647\u0627");
            startActivity(intent);
        } else if (id == R.id.nav_World) {
            Intent intent = new Intent(this, ContentActivity.class);
            intent.putExtra("frag", "world");
            intent.putExtra("fragtitle", SplashActivity.worldMenu);
            startActivity(intent);
        } else if (id == R.id.nav_Newspaper) {
            Intent intent = new Intent(this, ContentActivity.class);
            intent.putExtra("frag", "newspaper");
            intent.putExtra("fragtitle",
                    "\u0631\u0648\u0632\u0646\u0627\u0645\u0647 \u0647\u0627\u06cc \u0648\u0631\u0632\u0634\u06cc");
            startActivity(intent);
        } else if (id == R.id.nav_Tvschedule) {
            Intent intent = new Intent(this, ContentActivity.class);
            intent.putExtra("frag", "tvschedule");
            intent.putExtra("fragtitle",
                    "\u0628\u0631\u0646\u0627\u0645\u0647 \u067e\u062e\u0634 \u062a\u0644\u0648\u0632\u06cc\u0648\u0646\u06cc");
            startActivity(intent);
        } else if (id == R.id.nav_Bestplayer) {
            Intent intent = new Intent(this, ContentActivity.class);
            intent.putExtra("frag", "bestplayer");
            intent.putExtra("fragtitle", "\u0628\u0647\u062a\u0631\u06cc\u0646 \u0628\u0627\u0632\u06cc\u06a9\u0646");
            startActivity(intent);
        } else if (id == R.id.nav_Ranking) {
            Intent intent = new Intent(this, ContentActivity.class);
            intent.putExtra("frag", "ranking");
            intent.putExtra("fragtitle", "\u0631\u0646\u06a9\u06cc\u0646\u06af \u0641\u06cc\u0641\u0627");
            startActivity(intent);
        } else if (id == R.id.nav_video) {
            Intent intent = new Intent(this, VideolistActivity.class);
            intent.putExtra("frag", "video");
            intent.putExtra("fragtitle", "\u0648\u06cc\u062f\u0626\u0648");
            startActivity(intent);
        } else if (id == R.id.favorite) {
            Intent intent = new Intent(this, FavoriteActivity.class);
            startActivity(intent);
        } else if (id == R.id.setting) {
            Intent intent = new Intent(this, SettingActivity.class);
            startActivity(intent);
        }else if (id == R.id.star) {
            // Opens the rating dialog, id 1 in onCreateDialog.
            showDialog(1);
        } else if (id == R.id.clear_cache) {
            showDialog(0);
        }

        // Runs for every item, including the ones that only show a dialog.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // Exiting takes two back presses within SplashActivity.backPressWindow ms; the first
            // only shows the toast. The time is recorded after either branch, so each press
            // restarts the window.
            if (SplashActivity.lastBackPressTime + SplashActivity.backPressWindow > System.currentTimeMillis()) {
                // Image caches and the shared cache are cleared only when a news list adapter
                // exists.
                if (NewsListFragment.newsAdapter != null) {
                    if(ProfileActivity.leagueAdapter!=null)
                        ProfileActivity.leagueAdapter.imageLoader.clear();
                    if(PredictionFragment.matchAdapter!=null)
                        PredictionFragment.matchAdapter.imageLoader.clear();
                    NewsListFragment.newsAdapter.imageLoader.clear();
                    SplashActivity.clearCache(this);
                }
                // When rating is enabled and TakeStar is not yet "true", dialog 2 is shown instead
                // of exiting. That dialog's "no" button finishes this activity.
                if(SplashActivity.giveStar==1) {
                    if(prefs.getString("TakeStar","false").equals("false")){
                        showDialog(2);
                    }else{
                        // finishAffinity closes the task's activities before System.exit ends the
                        // process.
                        finishAffinity();
                        System.exit(0);
                        super.onBackPressed();
                    }
                }
                else{
                    finishAffinity();
                    System.exit(0);
                    super.onBackPressed();
                }
            } else {
                Toast.makeText(getBaseContext(), R.string.dbl_back, Toast.LENGTH_SHORT).show();
            }
            SplashActivity.lastBackPressTime = System.currentTimeMillis();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so the inflated views
        // use it.
        setTheme(SplashActivity.themeId);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Pushe.initialize(this,true);

        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        String sub = prefs.getString("NOTIFY", "None");
        userId = prefs.getString("USERID", "None");
        // The advertising dialog is shown once per distinct advDialog value, and an empty value
        // means no dialog. Storing the value under DIALOG keeps it from reappearing until the
        // value changes.
        if(!SplashActivity.advDialog.equals("")) {
            String dialogSeen = prefs.getString("DIALOG", "None");
            if(!SplashActivity.advDialog.equals(dialogSeen)) {
                showDialog(3);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("DIALOG", SplashActivity.advDialog);
                editor.commit();
            }
        }
        // Subscribes to the "Notify" topic once. NOTIFY is set only alongside a subscribe call, so
        // if Pushe is not initialized yet, the subscription is tried again on a later launch.
        if (sub.equals("None") && Pushe.isPusheInitialized(this)) {
            Pushe.subscribe(this, "Notify");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("NOTIFY", "true");
            editor.commit();
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();


        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // add world menu if defined:
        if(!SplashActivity.worldMenu.equals("")){
            // The item is relabelled and shown only when worldMenu is non-empty.
            Menu menu = navigationView.getMenu();
            menu.findItem(R.id.nav_World).setTitle(SplashActivity.worldMenu);
            menu.findItem(R.id.nav_World).setVisible(true);
        }
        // hide video menu below API 11
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // HONEYCOMB is API 11; below it the video entry is hidden.
            navigationView.getMenu().findItem(R.id.nav_video).setVisible(false);
        }

        // newsArr feeds the tabs, while shareArr is kept in the static shareTexts.
        sectionData = SplashActivity.toStringMatrix(SplashActivity.newsArr);
        shareTexts = SplashActivity.toStringMatrix(SplashActivity.shareArr);

        ViewPager viewPager = (ViewPager) findViewById(R.id.newsviewpager);
        setupViewPager(viewPager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.newstabs);
        tabLayout.setupWithViewPager(viewPager);
        // With more than five sections the tabs scroll. Every tab except the last gets a 60 px
        // right margin, since layout params are in pixels.
        if (sectionData.length > 5) {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            ViewGroup slidingTabStrip = (ViewGroup) tabLayout.getChildAt(0);
            int tabsCount = slidingTabStrip.getChildCount();
            for (int i = 0; i < tabsCount - 1; i++) {
                View tab = slidingTabStrip.getChildAt(i);
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
                layoutParams.rightMargin = 60;
            }
        }
        if (!userId.equals("None")) {
            ProfileLoadTask plt = new ProfileLoadTask();
            // The profile loads off the main thread, so a slow server does not hold up the screen.
            // onPostExecute, which starts MessageStatusTask, runs afterwards on the main thread.
            plt.execute();
        }

        // Only the first row of advLineArr is used. Its columns are 0 title, 1 logo URL, 2 link
        // opened in NewsActivity, 3 background color and 4 text color. Both colors must be strings
        // Color.parseColor accepts, or it throws IllegalArgumentException.
        if(SplashActivity.advLineArr.length()>0) {
            final String[][] advLines = SplashActivity.toStringMatrix(SplashActivity.advLineArr);
            final LinearLayout advLineLayout = (LinearLayout) findViewById(R.id.advLineLL);
            RelativeLayout advLineContainer = (RelativeLayout) findViewById(R.id.advLineRL);
            TextView advLineTitle = (TextView) findViewById(R.id.advLineTitle);
            ImageView advLineLogo = (ImageView) findViewById(R.id.advLineLogo);
            ImageLoader imageLoader = new ImageLoader(this,40,40);
            imageLoader.display(advLines[0][1],advLineLogo);
            advLineTitle.setText(advLines[0][0]);
            advLineTitle.setTextColor(Color.parseColor(advLines[0][4]));
            advLineContainer.setBackgroundColor(Color.parseColor(advLines[0][3]));
            advLineLayout.setVisibility(View.VISIBLE);
            advLineLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), NewsActivity.class);
                    intent.putExtra("fragtitle", advLines[0][0]);
                    intent.putExtra("url", advLines[0][2]);
                    startActivity(intent);
                }
            });

        }
    }

    @Override
    protected Dialog onCreateDialog(int i) {
        Dialog dialog = null;
        switch (i) {
            case 0:
                AlertDialog.Builder clearCacheAlertBuilder = new AlertDialog.Builder(this);
                clearCacheAlertBuilder.setMessage(R.string.clearcache_alert).setCancelable(false)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                SplashActivity.clearCache(getBaseContext());
                            }
                        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // if this button is clicked, just close
                    }
                });
                dialog = clearCacheAlertBuilder.create();
                break;
            case 1:
                AlertDialog.Builder takeStarAlertBuilder = new AlertDialog.Builder(this);
                // "Yes" opens the store page in EDIT mode and saves TakeStar as "true", which
                // stops onBackPressed from asking again.
                takeStarAlertBuilder.setMessage(R.string.takemessage_alert).setCancelable(false)
                        .setPositiveButton(R.string.ok_rate, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                openStorePage("EDIT");
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("TakeStar","true");
                                editor.commit();
                            }
                        }).setNegativeButton(R.string.no_rate, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // if this button is clicked, just close
                    }
                });
                dialog = takeStarAlertBuilder.create();
                break;
            case 2:
                AlertDialog.Builder exitTakeStarAlertBuilder = new AlertDialog.Builder(this);
                // Same as dialog 1 except that "no" finishes the activity, since this dialog
                // stands in for an exit.
                exitTakeStarAlertBuilder.setMessage(R.string.takemessage_alert).setCancelable(false)
                        .setPositiveButton(R.string.ok_rate, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                openStorePage("EDIT");
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("TakeStar","true");
                                editor.commit();
                            }
                        }).setNegativeButton(R.string.no_rate, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
                dialog = exitTakeStarAlertBuilder.create();
                break;
            case 3:
                // This dialog shows itself from onPageFinished rather than through the returned
                // value, so nothing appears until the page has loaded.
                final Dialog d = new Dialog(this,R.style.MyDialog);
                d.setContentView(R.layout.adv_dialog);
                Button cmd = (Button)d.findViewById(R.id.advButtonOK);
                cmd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        d.dismiss();
                    }
                });
                final WebView advWebView = (WebView) d.findViewById(R.id.advWebview);
                advWebView.getSettings().setJavaScriptEnabled(true);
                // LOAD_NO_CACHE fetches the page fresh each time the dialog is built.
                advWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                advWebView.getSettings().setLoadWithOverviewMode(true);
                advWebView.getSettings().setUseWideViewPort(true);
                advWebView.getSettings().setDefaultFontSize(16);
                advWebView.getSettings().setDefaultFixedFontSize(16);
                advWebView.loadUrl(SplashActivity.apiBaseUrl + SplashActivity.advDialog);
                // Kept hidden until onPageFinished so a partly loaded page is not displayed.
                advWebView.setVisibility(View.GONE);
                advWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        advWebView.setVisibility(View.VISIBLE);
                        d.show();
                    }
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);
                        // On a load error the view switches to an empty page.
                        advWebView.loadUrl("about:blank");
                    }
                });
        }
        return dialog;
    }

    /**
     * Asks the server whether admin messages newer than the stored READID exist, and shows a
     * blinking badge in the action bar when they do.
     */
    public class MessageStatusTask extends AsyncTask<Void, Void, String> {
        String profileUrl = SplashActivity.apiBaseUrl + "user/profile.php";

        public MessageStatusTask() {}

        protected String fetchMessageStatus(Void... arg0) {
            String json_string=null;

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("command", "admin_message_new"));
            params.add(new BasicNameValuePair("user_id", userId));
            // MessageActivity writes READID when messages are opened, so only messages after that
            // point count as new. It is "0" before any visit.
            params.add(new BasicNameValuePair("read_id", prefs.getString("READID", "0")));

            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(profileUrl);
                httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                json_string = EntityUtils.toString(httpEntity);
                httpClient.getConnectionManager().shutdown();

                JSONObject jsonObject = new JSONObject(json_string);
                // Any new_message count above zero sets the flag. If last_message is missing, the
                // JSONException branch resets the flag to "false", so the badge needs both fields.
                if (jsonObject.getInt("new_message") > 0) {
                    hasNewMessage = "true";
                } else {
                    hasNewMessage = "false";
                }
                // Kept static for MessageActivity to save as READID.
                lastMessageId = jsonObject.getString("last_message");

            } catch (IOException e) {
                e.printStackTrace();
                hasNewMessage = "false";
            } catch (JSONException e) {
                e.printStackTrace();
                hasNewMessage = "false";
            }
            return null;
        }

        /**
         * Runs on the main thread after fetchMessageStatus. It reads optionsMenu, which
         * onCreateOptionsMenu assigns.
         */
        protected void applyMessageStatus(String result) {
            super.onPostExecute(result);
            if (hasNewMessage.equals("true") && optionsMenu != null) {
                newMessageItem = optionsMenu.findItem(R.id.action_newmessage);
                newMessageItem.setVisible(true);
                // Fades from opaque to transparent every 700 ms and repeats until MessageActivity
                // clears it.
                Animation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setDuration(700);
                anim.setRepeatCount(Animation.INFINITE);
                ImageView iv = new ImageView(getApplicationContext());
                iv.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_newmessage));
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getApplicationContext(), MessageActivity.class);
                        startActivity(intent);
                    }
                });
                newMessageItem.setActionView(iv);
                newMessageItem.getActionView().startAnimation(anim);
            }
        }

        @Override
        protected String doInBackground(Void... par) {
            return fetchMessageStatus(par);
        }

        protected void onPostExecute(String result) {
            applyMessageStatus(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }

    /**
     * Loads the stored user's profile and signs the user out locally when the server reports a
     * newer arrival for that mobile.
     */
    public class ProfileLoadTask extends AsyncTask<Void, Void, String> {
        String profileUrl = SplashActivity.apiBaseUrl + "user/profile.php";
        public ProfileLoadTask() {
        }

        protected String fetchProfile(Void... arg0) {
            String json_string=null;

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("command", "show_profile"));
            params.add(new BasicNameValuePair("user_id", userId));

            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(profileUrl);
                httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                json_string = EntityUtils.toString(httpEntity);
                httpClient.getConnectionManager().shutdown();

                JSONObject jsonObject = new JSONObject(json_string);
                // The last seen arrival is stored per mobile number under "ARRIVAL" + mobile,
                // defaulting to "1". If the server's arrival is larger, such as 3 against a stored
                // 2, USERID is removed and userId goes back to "None".
                lastArrival = prefs.getString("ARRIVAL" + jsonObject.getString("mobile"), "1");
                if (Integer.valueOf(jsonObject.getString("arrival")) > Integer.valueOf(lastArrival)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove("USERID");
                    editor.commit();
                    userId = "None";
                    lastArrival = "1";
                    // The toast is posted to the main thread because this code runs on the worker
                    // thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), R.string.arrive_on_another_device, Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    userName = jsonObject.getString("name");
                    userCity = jsonObject.getString("city");
                    userSex = jsonObject.getString("sex");
                    userMobile = jsonObject.getString("mobile");
                    userStatus = jsonObject.getString("status");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void afterProfileLoad(String result) {
            super.onPostExecute(result);
            // Chained so the message check sends the userId this task settled, which is "None"
            // after a sign-out.
            new MessageStatusTask().execute();
        }

        @Override
        protected String doInBackground(Void... par) {
            return fetchProfile(par);
        }

        protected void onPostExecute(String result) {
            afterProfileLoad(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        // Kept so MessageStatusTask can find the new-message item.
        optionsMenu = menu;
        // A status that arrived before the menu existed is shown now.
        new MessageStatusTask().applyMessageStatus(null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_newmessage:
                Intent intent = new Intent(this, MessageActivity.class);
                startActivity(intent);
                break;
            case R.id.action_login:
                // The login item opens LoginActivity when no user is stored and ProfileActivity
                // when one is.
                if (userId.equals("None")) {
                    intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    intent = new Intent(this, ProfileActivity.class);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // FONT_SIZE defaults to "Small", and unrecognised values also fall back to FontSizeSmall.
        String font_size = getSharedPreferences(getPackageName(), MODE_PRIVATE).getString("FONT_SIZE", "Small");
        int font_style = R.style.FontSizeSmall;
        if(font_size.equals("XSmall")){
            font_style = R.style.FontSizeXSmall;
        } else if(font_size.equals("Medium")){
            font_style = R.style.FontSizeMedium;
        } else if(font_size.equals("Large")){
            font_style = R.style.FontSizeLarge;
        } else if(font_size.equals("XLarge")){
            font_style = R.style.FontSizeXLarge;
        }
        setTheme(font_style);
    }
}
