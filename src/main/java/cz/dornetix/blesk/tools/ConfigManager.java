/*
 * Reads app settings from Firebase Remote Config and keeps them fresh. init applies fetch settings
 * and starts a fetch-and-activate. forceUpdate fetches with a one-second cache limit, activates,
 * then calls back. The getters read whatever values are active at call time.
 */
package cz.dornetix.blesk.tools;

import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static wrapper over the remote config instance returned by FirebaseRemoteConfig.getInstance(); every getter reads from it
 * directly.
 */
public class ConfigManager {

	public interface TaskCompleteListener {

		void onCompleted();

	}

	/**
	 * Activation starts when the fetch completes, whether or not it succeeded, and the listener
	 * fires once activation completes, again regardless of outcome; a null listener is allowed.
	 */
	public static void forceUpdate(final TaskCompleteListener onCompleted) {
		// fetch with minimal cache expiration, then activate the fetched values
		FirebaseRemoteConfig.getInstance().fetch(1L).addOnCompleteListener(task -> FirebaseRemoteConfig.getInstance().activate()
				.addOnCompleteListener(activateTask -> {
					if (onCompleted != null) {
						onCompleted.onCompleted();
					}
				}));
	}

	public static int getGalleryAdPosition() {
		long galleryAdPosition = FirebaseRemoteConfig.getInstance().getLong("gallery_ad_position");
		// Values of 1 or below become 0; for example, 1 returns 0 and 5 returns 5.
		return (int)(galleryAdPosition > 1 ? galleryAdPosition : 0);
	}

	public static JSONObject getMagazineIds() {
		try {
			// Returns null when the stored text does not parse as a JSON object.
			return new JSONObject(getString("magazine_ids"));
		} catch (JSONException e) {
			return null;
		}
	}

	public static String getPurchaseData() {
		return getString("purchase_screen_android");
	}

	public static String getString(String key) {
		return FirebaseRemoteConfig.getInstance().getString(key);
	}

	public static void init(Context context) {
		FirebaseRemoteConfigSettings.Builder builder = new FirebaseRemoteConfigSettings.Builder();
		if (SettingsManager.isDeveloperModeEnabled(context)) {
			builder.setMinimumFetchIntervalInSeconds(1L);
		}
		FirebaseRemoteConfigSettings settings = builder.build();
		// The settings are applied asynchronously and are not awaited before the fetch is
		// requested.
		FirebaseRemoteConfig.getInstance().setConfigSettingsAsync(settings);
		requestUpdate();
	}

	public static boolean isCNCLoginEnabled() {
		return FirebaseRemoteConfig.getInstance().getBoolean("cnc_login_enabled");
	}

	public static void requestUpdate() {
		FirebaseRemoteConfig.getInstance().fetchAndActivate();
	}

}
