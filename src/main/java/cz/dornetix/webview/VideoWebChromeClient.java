/*
 * Moves a web page's full-screen video into the given panel and back. onShowCustomView stores the
 * view and its callback, adds the view to the panel and hides the content. onHideCustomView undoes
 * this and reports the exit through the stored callback. onBackPressed sends a back press into
 * that same exit. videoView is the only state flag: while it is non-null a video is full screen.
 */
package cz.dornetix.webview;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows a web page's full-screen video in the given panel, hiding the content while it plays.
 */
public class VideoWebChromeClient extends WebChromeClient {
    private final View contentView;
    private final ViewGroup videoPanel;
    private View videoView;
    private CustomViewCallback videoCallback;

    private VideoWebChromeClient(View contentView, ViewGroup videoPanel) {
        this.contentView = contentView;
        this.videoPanel = videoPanel;
    }

    public static VideoWebChromeClient create(View contentView, ViewGroup videoPanel, Activity activity) {
        return new VideoWebChromeClient(contentView, videoPanel);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second full-screen request while one is showing is dismissed at once through its own
        // callback, and the current video stays.
        if (videoView != null) {
            callback.onCustomViewHidden();
            return;
        }
        videoView = view;
        videoCallback = callback;
        videoPanel.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoPanel.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.GONE);
    }

    @Override
    public void onHideCustomView() {
        if (videoView == null) {
            return;
        }
        videoPanel.removeView(videoView);
        videoPanel.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
        // Cleared before the callback runs, so an onHideCustomView reached again from inside that
        // callback returns early at the null check.
        videoView = null;
        if (videoCallback != null) {
            videoCallback.onCustomViewHidden();
            videoCallback = null;
        }
    }

    /** Leaves full screen; false when no video was full screen. */
    public boolean onBackPressed() {
        if (videoView == null) {
            return false;
        }
        onHideCustomView();
        return true;
    }

}
