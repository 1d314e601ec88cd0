package cz.dornetix.blesk.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import cz.dornetix.blesk.LoginActivity;
import cz.dornetix.login.CNCLogin;
import cz.dornetix.tools.DataResponse;
import cz.dornetix.tools.DataUtil;
import cz.dornetix.tools.HttpClient;
import okhttp3.FormBody;

/**
 * The app's account: login state (OpenID through CNCLogin, or the older e-mail, Facebook and
 * Google login whose user SettingsManager keeps), the subscription, promo codes and push tokens.
 * Every call goes to the account server under ACCOUNT_URL with the headers of getUserParams, and
 * answers JSON with a "status" (0 = ok, else a DataManager.RESULT_* code).
 */
public class CNCData extends cz.dornetix.tools.CNCData {
	public static final String APP_ID = "newsapp_android";
	private static final String ACCOUNT_URL = "https://www.newsportal.example/app_export/";
	/** An older-login session is renewed after this time. */
	private static final long SESSION_DURATION = 1800000L;
	public static final int SUBSCRIPTION_NONE = 0;
	public static final int SUBSCRIPTION_ACTIVE = 1;
	/** Paused or on hold: not active, but it can be managed in the store. */
	public static final int SUBSCRIPTION_ON_HOLD = 4;
	public static final int SUBSCRIPTION_PAUSED = 5;
	/** In the grace period after a failed payment: still active. */
	public static final int SUBSCRIPTION_IN_GRACE = 7;

	/**
	 * This is process-wide state set only by readSubscription(). It reads as no subscription until
	 * a check has run.
	 */
	private static int subscriptionStatus = SUBSCRIPTION_NONE;
	private static String subscriptionId = null;
	private static String subscriptionDateEnd = null;
	private static boolean archiveSubscription = false;
	private static String authToken = null;
	private static long lastLoginTime = 0;
	/**
	 * volatile, so a change made on one thread is seen by the others.
	 */
	private static volatile boolean loginInProgress = false;

	// region Login

	public static boolean isLoggedIn() {
		// With OpenID in use only CNCLogin counts. Otherwise a stored user id means logged in.
		if (ConfigManager.isCNCLoginEnabled()) {
			return CNCLogin.isLoggedIn();
		}
		Context context = context();
		// Without an app instance the user counts as logged out.
		return context != null && !TextUtils.isEmpty(SettingsManager.getUserId(context));
	}

	private static Context context() {
		return cz.dornetix.blesk.App.getInstance();
	}

	/** Opens the login screen of the login system in use. */
	public static void login(Activity activity) {
		if (ConfigManager.isCNCLoginEnabled()) {
			CNCLogin.login(activity);
		} else {
			activity.startActivity(new Intent(activity, LoginActivity.class));
		}
	}

	public static void logout(Activity activity) {
		if (ConfigManager.isCNCLoginEnabled()) {
			CNCLogin.logout(activity);
		} else {
			logoutUser(activity);
		}
	}

	public static boolean isLoginPossible(Activity activity) {
		// Only the older login can be renewed. Renewal also needs no login under way, a stored
		// login and a connection.
		return !ConfigManager.isCNCLoginEnabled() && !loginInProgress && hasStoredLogin(activity)
				&& cz.dornetix.tools.Tools.isConnected(activity);
	}

	private static boolean hasStoredLogin(Context context) {
		// && binds tighter than ||. An e-mail login needs both address and password, while a
		// Facebook or Google login needs only its stored user.
		return !TextUtils.isEmpty(SettingsManager.getUserEmail(context)) && !TextUtils.isEmpty(SettingsManager.getUserPassword(context))
				|| !TextUtils.isEmpty(SettingsManager.getFacebookLogin(context))
				|| !TextUtils.isEmpty(SettingsManager.getGoogleLogin(context));
	}

	public static void setLoginInProgress(boolean inProgress) {
		loginInProgress = inProgress;
	}

	public static boolean isLoginInProgress() {
		return loginInProgress;
	}

	public static DataResponse emailLogin(String email, String password, Activity activity) {
		// The credentials are stored only when the server accepted them. loginUser() uses them
		// later to renew the session.
		DataResponse response = post("login/email", new FormBody.Builder().add("email", email).add("password", password).build(), activity);
		if (response.isSuccessful()) {
			SettingsManager.setUserEmail(email, activity);
			SettingsManager.setUserPassword(password, activity);
		}
		return response;
	}

	public static DataResponse facebookLogin(JSONObject user, boolean termsConfirmed, Activity activity) {
		// The user's acceptance of the terms goes as "1" or "0".
		DataResponse response = post("login/facebook", new FormBody.Builder().add("user", user.toString())
				.add("terms", termsConfirmed ? "1" : "0").build(), activity);
		if (response.isSuccessful()) {
			SettingsManager.setFacebookLogin(user.toString(), activity);
		}
		return response;
	}

	public static DataResponse googleLogin(JSONObject user, boolean termsConfirmed, Activity activity) {
		DataResponse response = post("login/google", new FormBody.Builder().add("user", user.toString())
				.add("terms", termsConfirmed ? "1" : "0").build(), activity);
		if (response.isSuccessful()) {
			SettingsManager.setGoogleLogin(user.toString(), activity);
		}
		return response;
	}

	/** Logs the stored older-login user in again. */
	public static DataResponse loginUser(Context context) {
		// Answers RESULT_NO_LOGIN_ID without a request when OpenID is in use or nothing is stored.
		if (ConfigManager.isCNCLoginEnabled() || !hasStoredLogin(context)) {
			return DataResponse.create(DataManager.RESULT_NO_LOGIN_ID);
		}
		String email = SettingsManager.getUserEmail(context);
		String password = SettingsManager.getUserPassword(context);
		// The first stored login wins, in the order e-mail, Facebook, Google. Renewals send terms
		// "0".
		if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
			return post("login/email", new FormBody.Builder().add("email", email).add("password", password).build(), context);
		}
		String facebook = SettingsManager.getFacebookLogin(context);
		if (!TextUtils.isEmpty(facebook)) {
			return post("login/facebook", new FormBody.Builder().add("user", facebook).add("terms", "0").build(), context);
		}
		// This is reached only when hasStoredLogin() passed and the others were empty, so a Google
		// login is stored.
		return post("login/google", new FormBody.Builder().add("user", SettingsManager.getGoogleLogin(context)).add("terms", "0").build(), context);
	}

	/** Ends the older-login session and forgets its user; the server's status comes back. */
	public static int logoutUser(Context context) {
		int status = DataManager.RESULT_OK;
		// The server logout is sent only with a token. Otherwise the status stays RESULT_OK.
		if (!TextUtils.isEmpty(authToken)) {
			status = get("logout/" + cz.dornetix.tools.Tools.getDeviceId(context), context).getResultCode();
		}
		// The local user is forgotten whatever the server answered.
		forgetUser(context);
		return status;
	}

	public static void logoutGoogle(Activity activity) {
		// The stored Google login is cleared first, so it is gone even when the sign-out below
		// throws.
		SettingsManager.setGoogleLogin(null, activity);
		try {
			GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
		} catch (Exception ignored) {
			// Google Play services are not there
		}
	}

	private static void forgetUser(Context context) {
		// Clears the token and every stored credential, so refreshLoginSession() finds nothing to
		// renew afterwards.
		authToken = null;
		lastLoginTime = 0;
		SettingsManager.setUserId(null, context);
		SettingsManager.setUserName(null, context);
		SettingsManager.setUserEmail(null, context);
		SettingsManager.setUserPassword(null, context);
		SettingsManager.setUserAvatar(null, context);
		SettingsManager.setFacebookLogin(null, context);
		SettingsManager.setGoogleLogin(null, context);
	}

	/** With OpenID login in use, the older login's stored user is no longer needed. */
	public static void oldLoginCompatibilityFix(Context context) {
		if (ConfigManager.isCNCLoginEnabled()) {
			forgetUser(context);
		}
	}

	/** Renews an older-login session that is about to run out, before content is fetched. */
	public static void refreshLoginSession(Context context) {
		// The session is renewed once 30 minutes have passed since the last successful post.
		// lastLoginTime 0 makes the first call renew. The result is not checked.
		if (!ConfigManager.isCNCLoginEnabled() && hasStoredLogin(context)
				&& System.currentTimeMillis() - lastLoginTime > SESSION_DURATION) {
			loginUser(context);
		}
	}

	public static String getUserInitials() {
		String name = ConfigManager.isCNCLoginEnabled() ? CNCLogin.getUserName()
				: context() != null ? SettingsManager.getUserName(context()) : null;
		if (TextUtils.isEmpty(name)) {
			return "";
		}
		// At most two initials, from the first letters of the first two words: "ada lee ray" gives
		// "AL".
		StringBuilder initials = new StringBuilder();
		for (String part : name.trim().split("\\s+")) {
			if (!part.isEmpty() && initials.length() < 2) {
				initials.append(Character.toUpperCase(part.charAt(0)));
			}
		}
		return initials.toString();
	}

	/** The headers of every request: the device, and the user's token when there is one. */
	public static Map<String, String> getUserParams(Context context) {
		Map<String, String> params = new HashMap<>();
		params.put(KEY_SSO_DEVICE_ID, cz.dornetix.tools.Tools.getDeviceId(context));
		// The token comes from CNCLogin under OpenID, else from the last successful older-login
		// post.
		String token = ConfigManager.isCNCLoginEnabled() ? CNCLogin.getAuthToken() : authToken;
		if (!TextUtils.isEmpty(token)) {
			params.put(KEY_SSO_AUTH_TOKEN, token);
		}
		return params;
	}

	// endregion

	// region Subscription

	/** Asks the account server for the subscription of this device and its user, and keeps it. */
	public static void checkSubscription(Context context) {
		// Here "status" is the subscription's own, not a result code.
		DataResponse response = DataUtil.download(ACCOUNT_URL + "subscription/" + cz.dornetix.tools.Tools.getDeviceId(context))
				.withHeadParams(getUserParams(context)).asJSONObject();
		// A failed check keeps the stored subscription and the current state.
		JSONObject json = response.isSuccessful() ? response.getJSONObject() : null;
		if (json != null) {
			// Stored as text so that checkSubscriptionOffline() can read it without a connection.
			SettingsManager.setSubscription(json.toString(), context);
			readSubscription(json);
		}
	}

	/** Reads the subscription kept by the last check. */
	public static void checkSubscriptionOffline(Context context) {
		try {
			String stored = SettingsManager.getSubscription(context);
			// A missing or unreadable stored value reads as an empty object, that is, no
			// subscription.
			readSubscription(stored == null ? new JSONObject() : new JSONObject(stored));
		} catch (Exception e) {
			readSubscription(new JSONObject());
		}
	}

	private static void readSubscription(JSONObject json) {
		subscriptionStatus = json.optInt("status", SUBSCRIPTION_NONE);
		// Missing keys give null here, not "".
		subscriptionId = json.optString("id", null);
		subscriptionDateEnd = json.optString("end", null);
		archiveSubscription = json.optBoolean("archive", false);
	}

	public static boolean isSubscriptionActive(Context context) {
		// The context is not used. ACTIVE and IN_GRACE count as active; ON_HOLD and PAUSED do not.
		return subscriptionStatus == SUBSCRIPTION_ACTIVE || subscriptionStatus == SUBSCRIPTION_IN_GRACE;
	}

	/** The e-paper archive comes with some subscriptions only. */
	public static boolean isArchiveSubscriptionActive(Context context) {
		return isSubscriptionActive(context) && archiveSubscription;
	}

	/** Ads are shown to those without a subscription. */
	public static boolean adsEnabled(Context context) {
		return !isSubscriptionActive(context);
	}

	public static int getSubscriptionStatus() {
		return subscriptionStatus;
	}

	public static String getSubscriptionId() {
		return subscriptionId;
	}

	/** The end date as the app shows it, e.g. "31. 12. 2026"; "" when unknown. */
	public static String getSubscriptionDateEndString() {
		try {
			// The server sends "yyyy-MM-dd". A null or malformed value throws and gives "".
			Date end = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(subscriptionDateEnd);
			return new SimpleDateFormat("d. M. yyyy", Locale.getDefault()).format(end);
		} catch (Exception e) {
			return "";
		}
	}

	/** Activates a free subscription product; 0 when the server accepted it. */
	public static int setSubscription(String productId, Context context) {
		// The product id is encoded as one path segment. The result is the reply's "status".
		return get("free_subscription/" + cz.dornetix.tools.Tools.getDeviceId(context) + "/" + Uri.encode(productId), context).getResultCode();
	}

	/**
	 * @return -2 no connection, -1 invalid, 0 unknown error, 1 already used, 2 accepted
	 */
	public static int sendPromoCode(String code, Context context) {
		if (!cz.dornetix.tools.Tools.isConnected(context)) {
			// -2 is returned before any request is made.
			return -2;
		}
		DataResponse response = get("promocode/" + cz.dornetix.tools.Tools.getDeviceId(context) + "?code=" + Uri.encode(code), context);
		JSONObject json = response.getJSONObject();
		// A reply without JSON or without "result" gives 0.
		return json != null ? json.optInt("result", 0) : 0;
	}

	/** Pairs the subscription of this device with the user who logged in. */
	public static void subscriptionLogin(String email, Context context) {
		get("subscription_login/" + cz.dornetix.tools.Tools.getDeviceId(context) + "?email=" + Uri.encode(email), context);
	}

	public static void subscriptionLogout(String email, Context context) {
		get("subscription_logout/" + cz.dornetix.tools.Tools.getDeviceId(context) + "?email=" + Uri.encode(email), context);
	}

	// endregion

	// region Push and start

	public static void sendPushTokenToServer(String token, Context context) {
		DataResponse response = get("push/" + cz.dornetix.tools.Tools.getDeviceId(context) + "/" + APP_ID + "?token=" + Uri.encode(token), context);
		// The flag records the last attempt, so a failed send marks the token as not sent.
		SettingsManager.setPushTokenSent(response.isSuccessful(), context);
	}

	public static void deletePushToken(String token, Context context) {
		if (TextUtils.isEmpty(token)) {
			return;
		}
		DataResponse response = get("push_delete/" + cz.dornetix.tools.Tools.getDeviceId(context) + "/" + APP_ID + "?token=" + Uri.encode(token), context);
		if (response.isSuccessful()) {
			// The flag is cleared only when the server confirmed the deletion.
			SettingsManager.setPushTokenSent(false, context);
		}
	}

	/** Tells the account server once that the app was started on this device. */
	public static void sendAppStartEvent(Activity activity) {
		// The flag is set only after a successful reply, so a failed send is tried again at the
		// next start.
		if (SettingsManager.wasStartEventSent(activity)) {
			return;
		}
		// The thread holds the application context, never the activity.
		Context context = activity.getApplicationContext();
		new Thread(() -> {
			DataResponse response = get("app_start/" + cz.dornetix.tools.Tools.getDeviceId(context) + "/" + APP_ID, context);
			if (response.isSuccessful()) {
				SettingsManager.setStartEventSent(true, context);
			}
		}).start();
	}

	// endregion

	private static DataResponse get(String path, Context context) {
		// Unlike post(), this does not check the connection first.
		DataResponse response = DataUtil.download(ACCOUNT_URL + path).withHeadParams(getUserParams(context)).asJSONObject();
		return status(response);
	}

	private static DataResponse post(String path, FormBody body, Context context) {
		if (!cz.dornetix.tools.Tools.isConnected(context)) {
			return DataResponse.create(DataManager.RESULT_NO_CONNECTION);
		}
		try {
			DataResponse response = HttpClient.getInstance().doRequest(ACCOUNT_URL + path, body, getUserParams(context));
			// Only RESULT_OK or HTTP 200 go on to be parsed. Any other code is returned unchanged.
			if (response.getResultCode() != DataManager.RESULT_OK && response.getResultCode() != 200) {
				return response;
			}
			// A body that is not JSON throws and ends as RESULT_ERROR.
			response.setData(new JSONObject(response.getString()));
			DataResponse result = status(response);
			// Every successful post is treated as a login, so the user, the token and the login
			// time are stored.
			if (result.isSuccessful()) {
				JSONObject user = result.getJSONObject().optJSONObject("user");
				if (user != null) {
					SettingsManager.setUserId(user.optString("id"), context);
					SettingsManager.setUserName(user.optString("name"), context);
					SettingsManager.setUserAvatar(user.optString("avatar"), context);
				}
				// A reply without "token" leaves the token null.
				authToken = result.getJSONObject().optString("token", null);
				lastLoginTime = System.currentTimeMillis();
			}
			return result;
		} catch (Exception e) {
			return DataResponse.create(DataManager.RESULT_ERROR, e.getMessage());
		}
	}

	/** A reply's "status" becomes its result code; a "hash" (for the terms page) its message. */
	private static DataResponse status(DataResponse response) {
		JSONObject json = response.getJSONObject();
		if (json == null) {
			// A reply without JSON keeps its own result code.
			return response;
		}
		// A reply without "status" counts as RESULT_OK.
		int status = json.optInt("status", DataManager.RESULT_OK);
		return DataResponse.create(status, json.optString("hash", null), json);
	}
}
