/*
 * Application subclass that sets up the app's shared services once per process in onCreate and
 * exposes itself and some device values through static members. init takes an activity to compute
 * the navigation bar height and the small-device flag. The recorded current screen name lets
 * onTrimMemory skip cleanups that screen needs. As login listener, it keeps analytics and
 * subscription state in step with login and logout.
 */
package cz.dornetix.blesk;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import cz.dornetix.ads.VideoAdManager;
import cz.dornetix.billing.BillingManager;
import cz.dornetix.blesk.tools.Analytics;
import cz.dornetix.blesk.tools.CNCData;
import cz.dornetix.blesk.tools.ConfigManager;
import cz.dornetix.blesk.tools.DataManager;
import cz.dornetix.blesk.tools.SettingsManager;
import cz.dornetix.blesk.tools.SubscriptionManager;
import cz.dornetix.login.CNCLogin;
import cz.dornetix.login.CNCUser;
import cz.dornetix.tools.ConsentManager;
import cz.dornetix.tools.DataUtil;
import cz.dornetix.tools.Image;
import cz.dornetix.tools.Tools;

import android.app.Application;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.google.firebase.FirebaseApp;

public class App extends Application implements CNCLogin.Listener {

	public static final int THEME_SYSTEM = 0;
	public static final int THEME_LIGHT = 1;
	public static final int THEME_DARK = 2;

	private static final String[] FONT_NAMES = new String[] {"font_title.ttf"};
	/**
	 * Filled in onCreate from assets, index for index with FONT_NAMES.
	 */
	public static final Typeface[] FONTS = new Typeface[FONT_NAMES.length];

	public static final String URL_VIDEO_AD_DEF = "https://pubads.g.doubleclick.net/gampad/ads?iu=/0000000000/example/news/preroll_1/bigplayer_play/ostatni&description_url=http%3A%2F%2Fnews.example&tfcd=0&npa=0&sz=1280x720&cust_params=Area%3Dostatni%26Template%3Dbigplayer_play%26site%3Dnews%26target_position%3Dpreroll_1&min_ad_duration=6000&gdfp_req=1&output=vast&unviewed_position_start=1&env=vp&impl=s&correlator=";

	private static String sessionId;

	private DataManager dataManager;
	/**
	 * Set first in onCreate; getInstance and getDataManager depend on onCreate having run.
	 */
	private static App instance = null;

	private static boolean smallDevice = false;

	private static int navigationBarHeight = 0;

	public static int getNavigationBarHeight() {
		return navigationBarHeight;
	}

	public static void setNavigationBarHeight(int height) {
		navigationBarHeight = height;
	}

	/**
	 * Class name set through setCurrectActivity and compared with activity class names in
	 * onTrimMemory.
	 */
	private static String currentActivity = null;

	public static void setCurrectActivity(String activityName) {
		currentActivity = activityName;
	}

	public static DataManager getDataManager() {
		return instance.dataManager;
	}

	public static App getInstance() {
		return instance;
	}

	public void init(Activity activity) {
		navigationBarHeight = Tools.getNavigationBarHeight(activity);
		boolean phoneDevice = Tools.isPhoneDevice(activity);
		DisplayMetrics outMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		int density = outMetrics.densityDpi;
		// Small means density at most 320 dpi, and strictly below 320 for non-phones: a 320 dpi
		// phone is small, a 320 dpi tablet is not, and any 240 dpi device is.
		smallDevice = (density <= 320 && (phoneDevice || density < 320));
	}

	public static boolean isSmallDevice() {
		return smallDevice;
	}

	public static String getSessionId() {
		return sessionId;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		FirebaseApp.initializeApp(this);

		FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
		FirebaseCrashlytics.getInstance().setUserId(Tools.getDeviceId(this));

		// Data compatibility
		int lastUsedVersion = SettingsManager.getLastUsedVersion(this);

		// Each data fix runs when the last used version is below its threshold. The fixes are
		// cumulative and ordered, so a last version of 52 runs the 55 fix and then the 67 fix.
		if (lastUsedVersion < 51) SettingsManager.dataCompatibilityFix51(this);
		if (lastUsedVersion < 55) SettingsManager.dataCompatibilityFix55(this);
		if (lastUsedVersion < 67) SettingsManager.dataCompatibilityFix67(this);

		CNCLogin.initApp(this, false);
		// Login changes arrive in onUserUpdated.
		CNCLogin.setListener(this);

		DataUtil.initApp(this);

		Analytics.initApp(this);

		ConfigManager.init(this);

		sessionId = cz.dornetix.tools.DataManager.initSession("com.example.reader", Tools.getDeviceId(this), ".news.example");

		ConsentManager.initApp(this);

		// Billing
		BillingManager.initApp(this, CNCData.APP_ID, () -> SubscriptionManager.refreshSubscription(this),() -> CNCData.getUserParams(this));

		Image.initApp(this, new Image.CacheOptions().setAutorelease(false));

		// Video ads
		VideoAdManager.initApp(this, URL_VIDEO_AD_DEF);
		VideoAdManager.getInstance().updateData();

		if (dataManager == null) {
			dataManager = new DataManager(this);
		}

		for (int i = 0; i < FONTS.length; i++) {
			FONTS[i] = Typeface.createFromAsset(getAssets(), FONT_NAMES[i]);
		}
	}

	@Override
	public void onTrimMemory(int level) {
		// Under low or critical memory, the image cache is released.
		if (level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_RUNNING_CRITICAL) {
			Image.releaseCache();
		}
		// When the UI is hidden, caches are cleaned on separate threads, off the main thread.
		// Article and image cleanup is skipped during an offline download, without network, or
		// while the article screen is current. Old issues are deleted only if the setting allows
		// it and no issue screen is current.
		if (level == TRIM_MEMORY_UI_HIDDEN) {
			if (!dataManager.isDownloadingOffline() && Tools.isConnected(this) && !ArticleActivity.class.getName().equals(currentActivity)) {
				new Thread() {
					@Override
					public void run() {
						dataManager.getArticleCache().clean();
						Image.cleanCache();
					}
				}.start();
			}
			if (SettingsManager.getDeleteOldIssues(getApplicationContext()) && !IssueListActivity.class.getName().equals(currentActivity)
					&& !IssueActivity.class.getName().equals(currentActivity)) {
				new Thread() {
					@Override
					public void run() {
						dataManager.cleanIssues(getApplicationContext());
					}
				}.start();
			}
		}
		super.onTrimMemory(level);
	}

	@Override
	public void onUserUpdated(CNCUser user, CNCLogin.UserAction action) {
		Analytics.setUserLoggedIn(CNCLogin.isLoggedIn());
		Analytics.setUserUid(CNCLogin.getUserId());
		// Analytics is updated for every action; subscription state is refreshed by email only on
		// login or logout with a known user.
		if (action == CNCLogin.UserAction.Login && user != null) {
			SubscriptionManager.refreshSubscriptionLogin(user.getEmail(), this);
			CNCData.oldLoginCompatibilityFix(this);
		}
		if (action == CNCLogin.UserAction.Logout && user != null) {
			SubscriptionManager.refreshSubscriptionLogout(user.getEmail(), this);
		}
	}

}
