/*
 * Shows an HTML ad in a WebView that it creates and adds to itself, and hides itself when a loaded
 * page is too short to hold an ad. init must run first, once the view has layout params. reload
 * then loads either adUrl or the AD_DATA template filled with adDef, the colours and the margins.
 * When a page finishes, CustomWebViewClient reads its HTML back, through evaluateJavascript or the
 * HtmlViewer bridge on older systems, and onHtmlReceived sets contentLoaded and the visibility on
 * the main thread before it notifies the OnPreparedListener. reset and main-frame load errors swap
 * in EMPTY_DATA, which goes down the same path and ends hidden.
 */
package cz.dornetix.ads;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import cz.dornetix.tools.Tools;

public class AdView extends RelativeLayout {
    @Deprecated
    public static final int TYPE_UNKNOWN = 0;
    @Deprecated
    public static final int TYPE_STRIP = 1;
    @Deprecated
    public static final int TYPE_RECTANGLE = 2;
    /**
     * Used to blank the page. Its serialized HTML stays far below the 1000-character limit in
     * onHtmlReceived, so loading it leaves the view hidden.
     */
    private static final String EMPTY_DATA = "<body style=\"margin: 0; padding: 0\">";
    /**
     * reload fills the placeholders [tm], [bm], [bg_color], [ad_color] and [ad_def] by plain
     * string replacement, so values go in unescaped. Colours go in as hex digits without '#',
     * because the template adds the '#' itself.
     */
    private static final String AD_DATA = "<html><head><style type='text/css'>* {-webkit-tap-highlight-color: rgba(0,0,0,0.3);}"
            + "body {padding: [tm]px 0px [bm]px 0px;margin:0px;background-color:#[bg_color]}"
            + "</style></head><body><center><div id=\"ad_bg\" style=\"background-color:#[ad_color];display:inline-block;\">"
            + "<script type=\"text/javascript\" language=\"JavaScript\">"
            + "adserver = \"https://a.publisher.example/zone1\";"
            + "target = \"[ad_def]\";"
            + "random = Math.round(Math.random() * 100000000);"
            + "if (!pageNum) var pageNum = Math.round(Math.random() * 100000000);"
            + "document.write('<scr');"
            + "document.write('ipt src=\"' + adserver + '/jserver/random=' + random + target + \"/viewid=\"+ pageNum + '\">');"
            + "document.write('</scr'); document.write('ipt>');"
            + "</script></div></center></body></html>";
    /**
     * Inserted as [ad_def] into the template's target string, and used only when adUrl is empty.
     */
    private String adDef;
    /**
     * When this is non-empty, reload loads the URL directly and ignores adDef and the template.
     */
    private String adUrl;
    private WebView webView;
    private OnPreparedListener listener;
    /**
     * Every reload call sets this, even offline; init and reset clear it. While it is set,
     * requestReload does nothing.
     */
    private boolean reloadRequest = false;
    /**
     * True only when the last finished page returned more than 1000 characters of HTML. reload
     * reads it to decide whether to hide the view when offline.
     */
    private boolean contentLoaded = false;
    /**
     * Holds six hex digits once setAdBackgroundColor has run. Until then the eight-digit default
     * goes into the template as it is.
     */
    private String bgColor = "00000000";
    private String adBgColor = "00000000";
    private int marginTop = 0;
    private int marginBottom = 0;
    /**
     * An optional outer view that setVisibility shows and hides together with this one.
     */
    private View containerView;

    public AdView(Context context) {
        super(context);
    }

    /**
     * The HTML can arrive on a WebView background thread through the JavascriptInterface, so the
     * view changes are posted to the main looper.
     */
    private void onHtmlReceived(final String html) {
        new Handler(getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A size heuristic: 1000 characters or fewer counts as no ad, for example the
                // EMPTY_DATA page. Such a page hides this view and the container.
                if (html.length() > 1000) {
                    contentLoaded = true;
                    setVisibility(VISIBLE);
                } else {
                    contentLoaded = false;
                    setVisibility(GONE);
                }
                // The listener fires whether the view ended up shown or hidden, so it has to check
                // isContentLoaded.
                if (listener != null) {
                    listener.onAdViewLoaded(AdView.this);
                }
            }
        });
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Deprecated
    public void init(int type, String url) {
        // Stores the URL so that reload loads it directly, then builds the WebView.
        adUrl = url;
        init();
    }

    public boolean isContentLoaded() {
        return contentLoaded;
    }

    /**
     * Forwards the host's lifecycle to the WebView. It does nothing before init or after a failed
     * init.
     */
    public void onPause() {
        if (webView != null) {
            webView.onPause();
        }
    }

    public void onResume() {
        if (webView != null) {
            webView.onResume();
        }
    }

    /**
     * Online, this pins the WebView to its current height, stops any load in progress, and loads
     * adUrl if set, otherwise the filled template, otherwise nothing. onPageFinished restores
     * WRAP_CONTENT afterwards. Offline, it hides the view only when no ad is showing yet, so an ad
     * already on screen survives a lost connection.
     */
    public void reload() {
        if (Tools.isConnected(getContext())) {
            if (webView != null) {
                ViewGroup.LayoutParams lp = webView.getLayoutParams();
                // Zachová stávající výšku, než se obsah znovu nenačte
                lp.height = webView.getMeasuredHeight();
                webView.requestLayout();
                if (!TextUtils.isEmpty(adUrl)) {
                    webView.stopLoading();
                    webView.loadUrl(adUrl);
                } else if (!TextUtils.isEmpty(adDef)) {
                    // Example: with adDef "x", setMargin(10) and setAdBackgroundColor(0xFF202020),
                    // the page gets target = "x"; and body padding 10px 0px 10px 0px with
                    // background-color #202020.
                    String ad = AD_DATA.replace("[ad_def]", adDef).replace("[bg_color]", bgColor).replace("[ad_color]", adBgColor).replace("[tm]", Integer.toString(marginTop)).replace("[bm]", Integer.toString(marginBottom));
                    webView.stopLoading();
                    // The base URL gives the page an https origin instead of a data: origin for
                    // the scripts it loads.
                    webView.loadDataWithBaseURL("https://img.publisher.example/", ad, "text/html", "utf-8", null);
                }
            }
        } else if (!contentLoaded) {
            setVisibility(GONE);
        }
        // Set even when nothing was loaded, so later requestReload calls are skipped until reset
        // or init clears the flag.
        reloadRequest = true;
    }

    /**
     * Loads only if no reload has run since the last init or reset. Call reload to force a load.
     */
    public void requestReload() {
        if (!reloadRequest) {
            reload();
        }
    }

    /**
     * This reset checks connectivity. Offline it does nothing, and the current ad stays.
     */
    public void reset() {
        reset(false);
    }

    public void setAdBackgroundColor(int color) {
        // Keeps only the low 24 bits as six lowercase hex digits, so alpha is lost: 0x80FF0000
        // becomes "ff0000". The value is kept for the next reload and also applied to the current
        // page at once by script.
        bgColor = String.format("%06x", color & 0xFFFFFF);
        if (webView != null) {
            String js = "document.body.style.backgroundColor='#" + bgColor + "'";
            // evaluateJavascript exists from KitKat onwards. Older systems run the same script as
            // a javascript: URL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript(js, null);
            } else {
                webView.loadUrl("javascript:" + js);
            }
        }
    }

    public void setAdDef(String definition) {
        // Takes effect only at the next reload, and only if adUrl is empty.
        adDef = definition;
    }

    public void setAdUrl(String url) {
        // Takes effect at the next reload, and wins over adDef when non-empty.
        adUrl = url;
    }

    public void setContainerView(View view) {
        containerView = view;
    }

    public void setIframeBackgroundColor(int color) {
        // Same conversion as setAdBackgroundColor, but this one colours the template's ad_bg div
        // instead of the body.
        adBgColor = String.format("%06x", color & 0xFFFFFF);
        if (webView != null) {
            String js = "document.getElementById('ad_bg').style.backgroundColor='#" + adBgColor + "';";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript(js, null);
            } else {
                webView.loadUrl("javascript:" + js);
            }
        }
    }

    /**
     * Margins become the body's top and bottom padding in pixels at the next template reload. A
     * page loaded from adUrl does not use them.
     */
    public void setMargin(int margin) {
        marginTop = margin;
        marginBottom = margin;
    }

    public void setMargin(int topMargin, int bottomMargin) {
        marginTop = topMargin;
        marginBottom = bottomMargin;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        this.listener = listener;
    }

    /**
     * Multiplies by the screen density to get the WebView's initial-scale percentage. For example,
     * 100 on a density 2.0 screen gives 200.
     */
    public void setScale(int scale) {
        if (webView != null) {
            webView.setInitialScale((int) (scale * getResources().getDisplayMetrics().density));
        }
    }

    /**
     * Keeps this view, the WebView and the container view in the same visibility.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (webView != null) {
            webView.setVisibility(visibility);
        }
        if (containerView != null) {
            containerView.setVisibility(visibility);
        }
    }

    /**
     * With force set, this clears the view even when offline. It loads EMPTY_DATA, whose finish
     * hides the view through onHtmlReceived, and it clears both flags so that requestReload loads
     * again.
     */
    public void reset(boolean force) {
        if (force || Tools.isConnected(getContext())) {
            if (webView != null) {
                setVisibility(GONE);
                webView.stopLoading();
                webView.loadData(EMPTY_DATA, "text/html", "utf-8");
            }
            contentLoaded = false;
            reloadRequest = false;
        }
    }

    /**
     * getLayoutParams must already be set, for example by adding the view to a parent. Any
     * exception here leaves webView null, and every method that checks webView then does nothing.
     * Each call creates and adds a new WebView.
     */
    @SuppressLint("AddJavascriptInterface")
    public void init() {
        try {
            setBackgroundColor(Color.TRANSPARENT);

            getLayoutParams().height = LayoutParams.WRAP_CONTENT;
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(CENTER_IN_PARENT);

            webView = new WebView(getContext());
            webView.setLayoutParams(lp);
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.getSettings().setAllowFileAccess(false);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.setWebChromeClient(new WebChromeClient());
            webView.setWebViewClient(new CustomWebViewClient());
            // Before KitKat there is no evaluateJavascript, so onPageFinished reads the page HTML
            // through this HtmlViewer bridge instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                webView.getSettings().setPluginState(WebSettings.PluginState.ON);
                webView.addJavascriptInterface(new JavaScriptInterface(), "HtmlViewer");
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                webView.getSettings().setAllowFileAccessFromFileURLs(false);
                webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
            webView.setFocusable(false);
            webView.setFocusableInTouchMode(false);
            webView.setLongClickable(false);
            // Consumes long presses so they never reach the WebView.
            webView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return true;
                }
            });
            // Consumes only move events, so the ad cannot be scrolled, while taps still reach the
            // page and can start link navigation.
            webView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            addView(webView);
            // Starts hidden with both flags cleared. The view appears only once a loaded page
            // passes the length check.
            contentLoaded = false;
            reloadRequest = false;
            setVisibility(View.GONE);
        } catch (Exception ex) {
            webView = null;
        }
    }

    /**
     * Called by page script on systems before KitKat. It hands the HTML to the same path that the
     * KitKat callback uses.
     */
    public class JavaScriptInterface {
        private JavaScriptInterface() {
        }

        @JavascriptInterface
        public void showHTML(String html) {
            onHtmlReceived(html);
        }
    }

    public class CustomWebViewClient extends WebViewClient {
        private CustomWebViewClient() {
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Undoes the fixed height that reload set, so the view can size itself to the new
            // content.
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            lp.height = LayoutParams.WRAP_CONTENT;
            view.requestLayout();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // The callback receives the markup as a serialized JavaScript string, quotes and
                // escapes included, and onHtmlReceived measures that string.
                view.evaluateJavascript("(function() { return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();",
                        new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String html) {
                                onHtmlReceived(html);
                            }
                        });
            } else {
                view.loadUrl("javascript:window.HtmlViewer.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Replaces the failed page with EMPTY_DATA, which finishes loading and so hides the
            // view.
            view.loadData(EMPTY_DATA, "text/html", "utf-8");
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation the page starts goes to Tools.openUrl. Returning true keeps the ad
            // page in this WebView.
            Tools.openUrl(url, getContext());
            return true;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The same handling for systems that pass a request object, from API 21 onwards.
            Tools.openUri(request.getUrl(), getContext());
            return true;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only a failed page replaces the ad: a failed image, script or tracker of a working
            // page leaves it. The page is replaced with EMPTY_DATA, whose short HTML then hides
            // the view through onHtmlReceived.
            if (!request.isForMainFrame()) {
                return;
            }
            view.loadUrl("about:blank");
            view.loadData(EMPTY_DATA, "text/html", "utf-8");
        }
    }

    /**
     * Called after each page's HTML check, whether the view ended up shown or hidden.
     */
    public interface OnPreparedListener {

        void onAdViewLoaded(AdView adView);
    }
}
