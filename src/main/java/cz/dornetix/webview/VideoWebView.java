package cz.dornetix.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view of article bodies and web video pages; a VideoWebChromeClient set on it shows its
 * videos full screen.
 */
public class VideoWebView extends WebView {

    /**
     * Adds no behaviour to WebView. All three constructors exist so it can be built from code or
     * from a layout, with or without a style attribute.
     */
    public VideoWebView(Context context) {
        super(context);
    }

    public VideoWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
