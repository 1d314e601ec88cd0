/*
 * Starts a video screen with the file address already chosen for the quality setting, then plays
 * an optional preroll before the video in one VideoView. When an ad is available on a fresh start,
 * playAd wires the view's completion, error and click listeners to ad events; endAd sends the
 * closing event, clears the ad state and calls playVideo, which rewires the same view for the main
 * video. playingAd is non-null only while an ad plays, and the main-looper handler holds only the
 * delayed showing of the skip button.
 */
package cz.dornetix.blesk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import cz.dornetix.ads.VideoAd;
import cz.dornetix.ads.VideoAdManager;
import cz.dornetix.blesk.model.Video;
import cz.dornetix.blesk.tools.SettingsManager;

/**
 * Plays a video full screen in the framework's VideoView, in the quality chosen in the settings,
 * after a VAST preroll from VideoAdManager when one is there. Premium videos are checked by the
 * callers before they open this screen.
 */
public class VideoPlayerActivity extends AppCompatActivity {
	private static final String EXTRA_URL = "url";
	private static final String EXTRA_VIDEO_ID = "video_id";
	private static final String EXTRA_ARTICLE_ID = "article_id";
	private VideoView videoView;
	private Button skipButton;
	private VideoAd playingAd;
	/**
	 * Holds only the delayed skip-button task; endAd and onDestroy clear it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static void openVideo(Video video, Activity activity) {
		openVideo(video, null, activity);
	}

	public static void openVideo(Video video, String articleId, Activity activity) {
		Intent intent = new Intent(activity, VideoPlayerActivity.class);
		// The address is fixed at launch from the quality setting; a video without files gives
		// null, and playVideo then closes the screen.
		intent.putExtra(EXTRA_URL, video.getVideoUrl(SettingsManager.getVideoQuality(activity)));
		intent.putExtra(EXTRA_VIDEO_ID, video.getIdString());
		intent.putExtra(EXTRA_ARTICLE_ID, articleId);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);
		videoView = new VideoView(this);
		root.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		skipButton = new Button(this);
		skipButton.setText(R.string.ad_skip);
		skipButton.setVisibility(android.view.View.GONE);
		// Skipping ends the ad through endAd with the skip event, the same path as completion and
		// error.
		skipButton.setOnClickListener(v -> endAd(VideoAdManager.EVENT_AD_SKIP));
		root.addView(skipButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
		setContentView(root);

		VideoAdManager ads = VideoAdManager.getInstance();
		ads.updateIfNeeded();
		// A saved state means the screen is being recreated, so the preroll is not played again.
		if (savedInstanceState == null && ads.hasNextAd()) {
			playAd(ads.getNextAd());
		} else {
			playVideo();
		}
	}

	private void playAd(VideoAd ad) {
		// Set first so that any listener wired below can end this ad through endAd.
		playingAd = ad;
		VideoAdManager.getInstance().sendEvent(ad, VideoAdManager.EVENT_IMPRESSION);
		// No controls are shown during the ad, so it cannot be sought.
		videoView.setMediaController(null);
		videoView.setOnCompletionListener(mp -> endAd(VideoAdManager.EVENT_AD_COMPLETE));
		// Returning true marks the error as handled, so the VideoView shows no error dialog; the
		// ad is reported as closed and the main video starts.
		videoView.setOnErrorListener((mp, what, extra) -> {
			endAd(VideoAdManager.EVENT_AD_CLOSE);
			return true;
		});
		videoView.setOnClickListener(v -> {
			VideoAdManager.getInstance().sendEvent(ad, VideoAdManager.EVENT_AD_CLICK);
			cz.dornetix.tools.Tools.openUrl(ad.getClickUrl(), this);
		});
		videoView.setVideoURI(Uri.parse(ad.getVideoUrl()));
		videoView.start();
		VideoAdManager.getInstance().sendEvent(ad, VideoAdManager.EVENT_AD_START);
		// postDelayed takes milliseconds, so the skip offset is used as a delay in milliseconds.
		handler.postDelayed(() -> skipButton.setVisibility(android.view.View.VISIBLE), ad.getSkipOffset());
	}

	private void endAd(int event) {
		// Several listeners can reach endAd; only the first call for an ad sends its event,
		// because playingAd is cleared below.
		if (playingAd == null) {
			return;
		}
		VideoAdManager.getInstance().sendEvent(playingAd, event);
		playingAd = null;
		// Drops a skip-button task still pending, so the button cannot appear over the main video.
		handler.removeCallbacksAndMessages(null);
		skipButton.setVisibility(android.view.View.GONE);
		// playVideo sets no click listener, so the ad's click handler would otherwise stay active.
		videoView.setOnClickListener(null);
		videoView.stopPlayback();
		playVideo();
	}

	private void playVideo() {
		String url = getIntent().getStringExtra(EXTRA_URL);
		if (url == null) {
			finish();
			return;
		}
		videoView.setMediaController(new MediaController(this));
		videoView.setOnCompletionListener(mp -> finish());
		// On a playback error the screen shows a message and stays open; returning true suppresses
		// the framework's dialog.
		videoView.setOnErrorListener((mp, what, extra) -> {
			cz.dornetix.blesk.tools.Tools.showMessage(getString(R.string.video_cant_be_played), this);
			return true;
		});
		videoView.setVideoURI(Uri.parse(url));
		videoView.start();
	}

	@Override
	protected void onDestroy() {
		// Removes any pending skip-button task so that it does not run after the screen is gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
