package cz.dornetix.blesk;

import android.app.Activity;
import android.content.Intent;

/**
 * Plays a YouTube video, given by its id, in a web view.
 */
public class YouTubeActivity extends WebVideoPlayerActivity {

	public static void show(String videoId, Activity activity) {
		Intent intent = new Intent(activity, YouTubeActivity.class);
		// The id goes into the path as given. autoplay=1 starts the video at once, which the web
		// view allows without a tap.
		intent.putExtra(EXTRA_URL, "https://www.youtube.com/embed/" + videoId + "?autoplay=1");
		activity.startActivity(intent);
	}
}
