/*
 * Shows one web page in a WebView inside a SwipeRefreshLayout. onCreateView builds the URL from
 * the "Url" argument plus the user status and starts loading with the WebView hidden. A
 * WebViewClient reveals the page when loading finishes and hands links outside siteUrl to other
 * apps. On a load error it blanks the page and offers a snackbar action that restarts the host
 * activity.
 */
package ir.norvarix.football;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class WebViewFragment extends android.support.v4.app.Fragment {
    private WebView webView;
    private String url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // The fragment must be created with arguments that hold "Url".
        Bundle bundle = getArguments();
        url = bundle.getString("Url");
        // Example: page.php?id=3 becomes page.php?id=3&status= followed by userStatus, while
        // page.php becomes page.php?status= followed by userStatus.
        if (url.contains("?")) url = url + "&status=" + MainActivity.userStatus;
        else
            url = url + "?status=" + MainActivity.userStatus;

        final View view = inflater.inflate(R.layout.fragment_one, container, false);
        final SwipeRefreshLayout refresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        // The spinner shows from the start and is cleared only in onPageFinished.
        refresh.setRefreshing(true);

        webView = (WebView) view.findViewById(R.id.webView1);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Every load goes to the network, so a refresh never shows a cached copy.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDefaultFontSize(16);
        webSettings.setDefaultFixedFontSize(16);

        // Pinch zoom, with no on-screen controls, applies only to URLs containing newspaper.php.
        if (url.contains("newspaper.php")) {
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false); //disable zoom icon

        }

        webView.loadUrl(url);
        // The WebView stays hidden until onPageFinished, so a half-loaded page is never shown.
        webView.setVisibility(View.GONE);

        refresh.setColorSchemeResources(R.color.refreshing);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // This reuses the field, whose status parameter was appended once in onCreateView,
                // so refreshing never adds it again.
                webView.loadUrl(url);
                webView.setVisibility(View.GONE);
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String webUrl) {
                // Links under siteUrl stay in the WebView. Any other link is handed to an external
                // app and not loaded here; when no app handles it, a toast says so.
                if (webUrl.startsWith(SplashActivity.siteUrl)) return false;
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
                try {
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getContext(), R.string.link_not_supported, Toast.LENGTH_SHORT).show();
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // This also fires for the about:blank page loaded after an error, which makes the
                // blank view visible and stops the spinner.
                super.onPageFinished(view, url);
                webView.setVisibility(View.VISIBLE);
                refresh.setRefreshing(false);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // Replaces the WebView's own error page with an empty one.
                webView.loadUrl("about:blank");
                // The snackbar stays until its action is used and is made from the container
                // passed to onCreateView.
                Snackbar.make(container, R.string.connection_error_message, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.connection_error_action, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Restarts the host activity with the intent that launched it.
                                getActivity().finish();
                                startActivity(getActivity().getIntent());
                            }
                        }).show();
            }
        });

        return view;
    }
}
