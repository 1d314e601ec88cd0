package cz.dornetix.blesk.tools;

import android.content.Context;

import md.g_2;
import md.m_2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static wrapper over the remote config instance returned by g_2.n(); every getter reads from it
 * directly.
 */
public class ConfigManager {

	public interface TaskCompleteListener {

		void onCompleted();

	}

	public static void forceUpdate(final TaskCompleteListener onCompleted) {
		// fetch with minimal cache expiration, then activate the fetched values
		g_2.n().i(1L).addOnCompleteListener(task -> g_2.n().g()
				.addOnCompleteListener(activateTask -> {
					if (onCompleted != null) {
						onCompleted.onCompleted();
					}
				}));
	}

	public static int getGalleryAdPosition() {
		long gallery_ad_pos = g_2.n().p("gallery_ad_position");
		// Positions of 0 or 1 are normalised to 0, so a caller gets either 0 or a position of at
		// least 2.
		return (int)(gallery_ad_pos > 1 ? gallery_ad_pos : 0);
	}

	public static JSONObject getMagazineIds() {
		// Returns null when the stored value is not valid JSON.
		try {
			return new JSONObject(getString("magazine_ids"));
		} catch (JSONException e) {
			return null;
		}
	}

	public static String getPurchaseData() {
		return getString("purchase_screen_android");
	}

	public static String getString(String key) {
		return g_2.n().q(key);
	}

	public static void init(Context context) {
		m_2.b_2 builder = new m_2.b_2();
		// The minimum fetch interval is lowered to 1 only when developer mode is stored in
		// SettingsManager.
		if (SettingsManager.isDeveloperModeEnabled(context)) {
			builder.e(1L);
		}
		m_2 settings = builder.c();
		g_2.n().y(settings);
		// Settings are applied before the first update request so that request already uses them.
		requestUpdate();
	}

	public static boolean isCNCLoginEnabled() {
		return g_2.n().l("cnc_login_enabled");
	}

	public static void requestUpdate() {
		g_2.n().j();
	}

}
