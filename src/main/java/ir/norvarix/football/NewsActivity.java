/*
 * Both the title and the page address come from the starting Intent's extras. The WebView runs
 * page scripts, and the plain WebViewClient keeps followed links loading inside this view instead
 * of handing them to another app.
 */
package ir.norvarix.football;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page at the "url" extra under a toolbar titled "fragtitle", at the news text size
 * saved by SettingActivity as FONT_NEWS.
 */
public class NewsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(SplashActivity.themeId);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        setTitle(getIntent().getStringExtra("fragtitle"));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        WebView webView = (WebView) findViewById(R.id.news_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // The size is 12 until a FONT_NEWS value has been saved.
        webView.getSettings().setDefaultFontSize(getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt("FONT_NEWS", 12));
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }
}
