/*
 * Loads the page address from the intent into a VideoWebView with JavaScript, DOM storage and
 * playback without a tap enabled. A second full-size panel above the page is given to
 * VideoWebChromeClient, which uses it to show full-screen video, and back presses go to that
 * client first.
 */
package cz.dornetix.blesk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import cz.dornetix.webview.VideoWebChromeClient;
import cz.dornetix.webview.VideoWebView;

/**
 * Plays the video of a web page full screen in a VideoWebView.
 */
public class WebVideoPlayerActivity extends AppCompatActivity {
	/**
	 * Package-visible so that a subclass can open this screen with its own address under the same
	 * key.
	 */
	static final String EXTRA_URL = "url";
	private VideoWebView webView;
	private VideoWebChromeClient chromeClient;

	public static void openVideo(String url, Activity activity) {
		Intent intent = new Intent(activity, WebVideoPlayerActivity.class);
		intent.putExtra(EXTRA_URL, url);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout root = new FrameLayout(this);
		webView = new VideoWebView(this);
		FrameLayout videoPanel = new FrameLayout(this);
		root.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Added after the web view, so the full-screen video panel lies above the page.
		root.addView(videoPanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(root);
		chromeClient = VideoWebChromeClient.create(webView, videoPanel, this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		webView.setWebChromeClient(chromeClient);
		webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
	}

	@Override
	public void onBackPressed() {
		// The chrome client returns false when it does not use the back press; the default
		// behaviour then closes the screen.
		if (!chromeClient.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		// Destroys the web view before the activity is torn down.
		webView.destroy();
		super.onDestroy();
	}
}
