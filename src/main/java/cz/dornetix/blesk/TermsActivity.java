/*
 * Shows a web login page for the user hash passed in the intent and reports through the activity
 * result whether the flow reached its end. The screen sets RESULT_CANCELED first and finishes at
 * once when the hash is missing or empty. Its WebView client keeps login pages in the view, opens
 * every other link in a custom tab, and finishes with RESULT_OK when a page reaches the login end
 * address. The progress bar follows page loading.
 */
package cz.dornetix.blesk;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import cz.dornetix.blesk.tools.Analytics;
import cz.dornetix.blesk.tools.Tools;

public class TermsActivity extends BaseActivity {

    /**
     * Intent extra key for the user hash; the screen needs a non-empty value.
     */
    public static final String PARAM_USER_HASH = "uh";

    private ProgressBar progressBar;

    @Override
    public void onApplyInsets(int statusHeight, int softkeysHeight) {
        super.onApplyInsets(statusHeight, softkeysHeight);
        findViewById(R.id.activity_terms).setPadding(0, 0, 0, softkeysHeight);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that every exit that does not reach the login end reports cancellation,
        // including the early finish below and the back key.
        setResult(RESULT_CANCELED);
        String userHash = getIntent().getStringExtra(PARAM_USER_HASH);
        if (TextUtils.isEmpty(userHash)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_terms);

        setupLayout(findViewById(R.id.activity_terms));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_cancel);
        }

        progressBar = findViewById(R.id.progressbar);

        // The hash goes into the query of the external login address.
        String url = "https://www.news.example/prihlaseni/external?external_hash=" + userHash;

        WebView webView = findViewById(R.id.webview);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new CustomWebViewClient());
        // Compatibility mode lets the page load some insecure content alongside its secure
        // content.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webView.loadUrl(url);
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.setScreenName("Terms", this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The close icon in the toolbar finishes with RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        finish();
        return true;
    }

    public class CustomWebViewClient extends WebViewClient {

        private CustomWebViewClient() {
        }

        /**
         * Decides where a link goes. An address ending in /prihlaseni or /prihlaseni/login ends
         * the flow with RESULT_OK. Another address containing /prihlaseni/, such as one ending
         * /prihlaseni/external?x=1, returns false and loads in the WebView. Anything else opens in
         * a custom tab and returns true, so the WebView does not load it.
         */
        private boolean handleUrl(String url) {
            if (url.endsWith("/prihlaseni") || url.endsWith("/prihlaseni/login")) {
                setResult(RESULT_OK);
                finish();
                return true;
            } else {
                //noinspection StatementWithEmptyBody
                if (url.contains("/prihlaseni/")) {
                    // login pages keep loading in the web view
                } else {
                    Tools.openUrlInChromeCustomTab(url, TermsActivity.this);
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Either error callback hides the progress bar, so a failed load does not leave it
         * spinning.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads route through handleUrl, so links are treated the same whichever one
            // the WebView calls.
            return handleUrl(request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(url);
        }

        @Override
        public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(webView, request, error);
            progressBar.setVisibility(View.GONE);
        }

    }

}
