/*
 * Persists app settings, account data, purchase records and one-off flags in one private
 * SharedPreferences file named by PREFERENCES_FILE. Most public getters and setters delegate to a
 * typed private helper, and each helper opens that file for the call. Account fields and login
 * tokens pass through encryptString and decryptString, which use the device id from
 * Tools.getDeviceId as key material; other values are stored as given. The dataCompatibilityFix
 * methods rewrite stored data already on the device into the form the current getters expect.
 */
package cz.dornetix.blesk.tools;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsManager {

	private static final String PREFERENCES_FILE = "blesk"; // for normal app/user data

	/**
	 * Keys are short opaque codes that share one file with the raw product ids and the "pur_"
	 * purchase keys, so a new key must not reuse any existing string.
	 */
	private static final String KEY_DEVELOPER_MODE = "00";
	private static final String KEY_NOTIFICATIONS = "02";
	private static final String KEY_PUSH_TOKEN = "0";
	private static final String KEY_PUSH_TOKEN_SENT = "01";
	private static final String KEY_OFFLINE_DIALOG = "d";
	private static final String KEY_SERVER_TIME_DIFF = "6";
	private static final String KEY_VERSION = "4";

	// user settings
	private static final String KEY_TEXT_SIZE = "5";
	private static final String KEY_SOFTKEYS_BG = "c";
	private static final String KEY_THEME_ID = "8";
	private static final String KEY_VIDEO_QUALITY = "7";
	private static final String KEY_DELETE_OLD_ISSUES = "9";

	// user data
	private static final String KEY_SUBSCRIPTION = "3";
	private static final String KEY_SUBSCRIPTION_CFG = "s";
	private static final String KEY_SPECIAL_USED = "s1";
	private static final String KEY_VERSION_CHECK = "s0";
	private static final String KEY_START_EVENT = "s2";
	private static final String KEY_EMAIL = "1";
	private static final String KEY_PASSWORD = "2";
	private static final String KEY_USER_ID = "1i";
	private static final String KEY_USER_NAME = "1n";
	private static final String KEY_USER_AVATAR = "1a";
	private static final String KEY_LOGIN_GOOGLE = "1g";
	private static final String KEY_LOGIN_FACEBOOK = "1f";

	private static final String KEY_RATING_MULTIPLIER = "a";
	private static final String KEY_RATING_TIME = "b";

	/**
	 * Defaults to true when nothing is stored.
	 */
	public static boolean areNotificationsEnabled(Context context) {
		return getBooleanValue(KEY_NOTIFICATIONS, true, context);
	}

	/**
	 * Reads each value as plain text and writes it back through encryptString, so the decrypting
	 * getters can read it afterwards. Absent values stay absent, because encryptString removes the
	 * key for null. It expects plain-text input; a value that is already encrypted would be
	 * encrypted a second time.
	 */
	public static void dataCompatibilityFix51(Context context) {
		try {
			encryptString(KEY_EMAIL, getStringValue(KEY_EMAIL, null, context), context);
			encryptString(KEY_PASSWORD, getStringValue(KEY_PASSWORD, null, context), context);
			encryptString(KEY_LOGIN_FACEBOOK, getStringValue(KEY_LOGIN_FACEBOOK, null, context), context);
			encryptString(KEY_LOGIN_GOOGLE, getStringValue(KEY_LOGIN_GOOGLE, null, context), context);
			encryptString(KEY_USER_NAME, getStringValue(KEY_USER_NAME, null, context), context);
		} catch (OutOfMemoryError e) {
			// values could not be encrypted, reset them
			setStringValue(KEY_EMAIL, null, context);
			setStringValue(KEY_PASSWORD, null, context);
			setStringValue(KEY_LOGIN_FACEBOOK, null, context);
			setStringValue(KEY_LOGIN_GOOGLE, null, context);
			setStringValue(KEY_USER_NAME, null, context);
		}
	}

	/**
	 * Resets the video quality to 0 and deletes key "a". That is the same string as
	 * KEY_RATING_MULTIPLIER, so getRatingMultiplier returns its default 0 afterwards.
	 */
	public static void dataCompatibilityFix55(Context context) {
		final int NONE_QUALITY = 0;
		setIntValue(KEY_VIDEO_QUALITY, NONE_QUALITY, context);

		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove("a");
		editor.apply();
	}

	/**
	 * Maps stored theme 1 to 2 and leaves every other id unchanged. The value is always written
	 * back, so a missing theme ends up stored explicitly as 0.
	 */
	public static void dataCompatibilityFix67(Context context) {
		int themeId = getIntValue(KEY_THEME_ID, 0, context);
		switch (themeId) {
			case 1:
				themeId = 2;
				break;
		}
		setThemeId(themeId, context);
	}

	/**
	 * Decrypts the stored text with the device id. A missing value, or any exception thrown while
	 * decrypting, yields defaultValue instead of propagating.
	 */
	private static String decryptString(String key, String defaultValue, Context context) {
		try {
			String encryptedString = getStringValue(key, null, context);
			return encryptedString != null
					? cz.dornetix.tools.Tools.decryptString(encryptedString, cz.dornetix.tools.Tools.getDeviceId(context))
					: defaultValue;
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Uses the same device id as decryptString so the pair round-trips. A null value removes the
	 * key rather than storing anything.
	 */
	private static void encryptString(String key, String value, Context context) {
		if (value != null) {
			String encryptedString = cz.dornetix.tools.Tools.encryptString(value, cz.dornetix.tools.Tools.getDeviceId(context));
			setStringValue(key, encryptedString, context);
		} else {
			setStringValue(key, null, context);
		}
	}

	/**
	 * Each typed getter opens the shared file and returns defaultValue when the key is absent.
	 */
	private static boolean getBooleanValue(String key, boolean defaultValue, Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		return preferences.getBoolean(key, defaultValue);
	}

	public static boolean getDeleteOldIssues(Context context) {
		return getBooleanValue(KEY_DELETE_OLD_ISSUES, false, context);
	}

	public static String getFacebookLogin(Context context) {
		return decryptString(KEY_LOGIN_FACEBOOK, null, context);
	}

	public static String getGoogleLogin(Context context) {
		return decryptString(KEY_LOGIN_GOOGLE, null, context);
	}

	private static int getIntValue(String key, int defaultValue, Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		return preferences.getInt(key, defaultValue);
	}

	public static int getLastUsedVersion(Context context) {
		return getIntValue(KEY_VERSION, 0, context);
	}

	private static long getLongValue(String key, long defaultValue, Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		return preferences.getLong(key, defaultValue);
	}

	/**
	 * The product id itself is the preference key, with no prefix.
	 */
	public static String getProductInfo(String productId, Context context) {
		return getStringValue(productId, null, context);
	}

	/**
	 * Purchases are keyed by "pur_" plus the token; for example, token abc is read from pur_abc,
	 * the same key setPurchaseInfo builds.
	 */
	public static String getPurchaseInfo(String purchaseToken, Context context) {
		String key = "pur_" + purchaseToken;
		return getStringValue(key, null, context);
	}

	public static String getPushToken(Context context) {
		return getStringValue(KEY_PUSH_TOKEN, null, context);
	}

	public static int getRatingMultiplier(Context context) {
		return getIntValue(KEY_RATING_MULTIPLIER, 0, context);
	}

	public static long getRatingTime(Context context) {
		return getLongValue(KEY_RATING_TIME, 0L, context);
	}

	/**
	 * Reads the same file directly rather than through getLongValue; the default is 0 when nothing
	 * was stored.
	 */
	public static long getServerTimeDiff(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		return preferences.getLong(KEY_SERVER_TIME_DIFF, 0L);
	}

	private static String getStringValue(String key, String defaultValue, Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		return preferences.getString(key, defaultValue);
	}

	public static String getSubscription(Context context) {
		return getStringValue(KEY_SUBSCRIPTION, null, context);
	}

	public static String getSubscriptionConfig(Context context) {
		return getStringValue(KEY_SUBSCRIPTION_CFG, null, context);
	}

	public static int getTextSize(Context context) {
		// Text size defaults to 2 when unset.
		return getIntValue(KEY_TEXT_SIZE, 2, context);
	}

	public static int getThemeId(Context context) {
		return getIntValue(KEY_THEME_ID, 0, context);
	}

	public static String getUserAvatar(Context context) {
		return decryptString(KEY_USER_AVATAR, null, context);
	}

	public static String getUserEmail(Context context) {
		return decryptString(KEY_EMAIL, null, context);
	}

	public static String getUserId(Context context) {
		return decryptString(KEY_USER_ID, null, context);
	}

	public static String getUserName(Context context) {
		return decryptString(KEY_USER_NAME, null, context);
	}

	public static String getUserPassword(Context context) {
		return decryptString(KEY_PASSWORD, null, context);
	}

	public static String getVersionCheck(Context context) {
		return getStringValue(KEY_VERSION_CHECK, null, context);
	}

	public static int getVideoQuality(Context context) {
		return getIntValue(KEY_VIDEO_QUALITY, 0, context);
	}

	public static boolean isDeveloperModeEnabled(Context context) {
		return getBooleanValue(KEY_DEVELOPER_MODE, false, context);
	}

	public static boolean isSoftkeysBackgroundEnabled(Context context) {
		return getBooleanValue(KEY_SOFTKEYS_BG, false, context);
	}

	/**
	 * Setters commit with apply(), which updates the in-memory values at once and writes to disk
	 * later, so a getter called right after already sees the new value.
	 */
	private static void setBooleanValue(String key, boolean value, Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}

	public static void setDeleteOldIssues(boolean value, Context context) {
		setBooleanValue(KEY_DELETE_OLD_ISSUES, value, context);
	}

	public static void setDeveloperModeEnabled(boolean value, Context context) {
		setBooleanValue(KEY_DEVELOPER_MODE, value, context);
	}

	/**
	 * Login tokens, like the user fields below, are stored encrypted; passing null deletes the
	 * stored value.
	 */
	public static void setFacebookLogin(String token, Context context) {
		encryptString(KEY_LOGIN_FACEBOOK, token, context);
	}

	public static void setGoogleLogin(String token, Context context) {
		encryptString(KEY_LOGIN_GOOGLE, token, context);
	}

	private static void setIntValue(String key, int value, Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, value);
		editor.apply();
	}

	public static void setLastUsedVersion(int version, Context context) {
		setIntValue(KEY_VERSION, version, context);
	}

	private static void setLongValue(String key, long value, Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(key, value);
		editor.apply();
	}

	public static void setNotificationsEnabled(boolean value, Context context) {
		setBooleanValue(KEY_NOTIFICATIONS, value, context);
	}

	public static void setOfflineDialogDisplayed(boolean value, Context context) {
		setBooleanValue(KEY_OFFLINE_DIALOG, value, context);
	}

	/**
	 * Writes under the raw product id; a null value removes that key.
	 */
	public static void setProductInfo(String productId, String value, Context context) {
		setStringValue(productId, value, context);
	}

	/**
	 * Uses the same "pur_" key as getPurchaseInfo, so both must change together.
	 */
	public static void setPurchaseInfo(String purchaseToken, String value, Context context) {
		String key = "pur_" + purchaseToken;
		setStringValue(key, value, context);
	}

	public static void setPushToken(String token, Context context) {
		setStringValue(KEY_PUSH_TOKEN, token, context);
	}

	public static void setPushTokenSent(boolean value, Context context) {
		setBooleanValue(KEY_PUSH_TOKEN_SENT, value, context);
	}

	/**
	 * The argument is stored under KEY_RATING_MULTIPLIER and read back by getRatingMultiplier.
	 */
	public static void setRatingMultiplier(int length, Context context) {
		setIntValue(KEY_RATING_MULTIPLIER, length, context);
	}

	public static void setRatingTime(long time, Context context) {
		setLongValue(KEY_RATING_TIME, time, context);
	}

	public static void setServerTimeDiff(long timeDiff, Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(KEY_SERVER_TIME_DIFF, timeDiff);
		editor.apply();
	}

	public static void setSoftkeysBackgroundEnabled(boolean value, Context context) {
		setBooleanValue(KEY_SOFTKEYS_BG, value, context);
	}

	public static void setSpecialSubscriptionUsed(boolean value, Context context) {
		setBooleanValue(KEY_SPECIAL_USED, value, context);
	}

	public static void setStartEventSent(boolean value, Context context) {
		setBooleanValue(KEY_START_EVENT, value, context);
	}

	/**
	 * A null value removes the key instead of storing null, so the matching getter then returns
	 * its default. Every string setter and encryptString write through here.
	 */
	private static void setStringValue(String key, String value, Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		if (value == null) {
			editor.remove(key);
		} else {
			editor.putString(key, value);
		}
		editor.apply();
	}

	public static void setSubscription(String value, Context context) {
		setStringValue(KEY_SUBSCRIPTION, value, context);
	}

	public static void setSubscriptionConfig(String value, Context context) {
		setStringValue(KEY_SUBSCRIPTION_CFG, value, context);
	}

	public static void setTextSize(int textSize, Context context) {
		setIntValue(KEY_TEXT_SIZE, textSize, context);
	}

	/**
	 * dataCompatibilityFix67 also writes through this method after remapping the id.
	 */
	public static void setThemeId(int themeId, Context context) {
		setIntValue(KEY_THEME_ID, themeId, context);
	}

	public static void setUserAvatar(String value, Context context) {
		encryptString(KEY_USER_AVATAR, value, context);
	}

	public static void setUserEmail(String value, Context context) {
		encryptString(KEY_EMAIL, value, context);
	}

	public static void setUserId(String value, Context context) {
		encryptString(KEY_USER_ID, value, context);
	}

	public static void setUserName(String value, Context context) {
		encryptString(KEY_USER_NAME, value, context);
	}

	public static void setUserPassword(String value, Context context) {
		encryptString(KEY_PASSWORD, value, context);
	}

	/**
	 * getVersionCheck returns this raw text, which SubscriptionManager.checkAutodesctuctionStatus
	 * parses as a JSON object with an int "status".
	 */
	public static void setVersionCheck(String status, Context context) {
		setStringValue(KEY_VERSION_CHECK, status, context);
	}

	/**
	 * dataCompatibilityFix55 resets this value to 0.
	 */
	public static void setVideoQuality(int qualityId, Context context) {
		setIntValue(KEY_VIDEO_QUALITY, qualityId, context);
	}

	/**
	 * This flag and the other "was" flags below default to false until set.
	 */
	public static boolean wasOfflineDialogDisplayed(Context context) {
		return getBooleanValue(KEY_OFFLINE_DIALOG, false, context);
	}

	public static boolean wasPushTokenSent(Context context) {
		return getBooleanValue(KEY_PUSH_TOKEN_SENT, false, context);
	}

	public static boolean wasSpecialSubscriptionUsed(Context context) {
		return getBooleanValue(KEY_SPECIAL_USED, false, context);
	}

	public static boolean wasStartEventSent(Context context) {
		return getBooleanValue(KEY_START_EVENT, false, context);
	}

}
