/*
 * Static entry points for the app's analytics. initApp must run first: it stores the application,
 * gets the Firebase instance and initialises IoSdk and Gemius. Until then the Firebase calls are
 * dropped by their null checks and ioSdkArticleEvent returns at once. Events, screens and user
 * properties all pass through logEvent or setUserProperty, which share the one Firebase instance.
 */
package cz.dornetix.blesk.tools;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

import app.analytics.EventType;
import app.analytics.IoSdk;
import cz.dornetix.blesk.App;
import cz.dornetix.blesk.model.Article;

/**
 * The app's analytics: events, screens and user properties go to Firebase Analytics, article
 * reading to the audience measurement (IoSdk). The screens send their own Gemius hits.
 */
public class Analytics {
	private static final String IO_PROJECT_ID = "news_app";
	private static final String IO_KEY_ID = "news_app_key";
	private static final String IO_DOMAIN = "www.news.example";
	/**
	 * Null until initApp; every Firebase call checks it first and does nothing while it is null.
	 */
	private static FirebaseAnalytics firebase;
	/**
	 * Needed by IoSdk.getInstance; while it is null, article events are skipped.
	 */
	private static App app;

	public static void initApp(App application) {
		app = application;
		firebase = FirebaseAnalytics.getInstance(application);
		IoSdk.initialize(application, IO_PROJECT_ID, IO_KEY_ID, IO_DOMAIN, null, false);
		Gemius.init(application);
	}

	public static void logEvent(String name, Bundle params) {
		if (firebase != null) {
			firebase.logEvent(name, params);
		}
	}

	public static void setScreenName(String name, Activity activity) {
		Bundle params = new Bundle();
		params.putString(FirebaseAnalytics.Param.SCREEN_NAME, name);
		// The screen class is the activity's simple class name, or null when no activity is given.
		params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, activity != null ? activity.getClass().getSimpleName() : null);
		logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
	}

	/**
	 * Expects a non-null article; each field becomes a named event parameter, and the same bundle
	 * serves several article events.
	 */
	public static Bundle bundleArticle(Article article) {
		Bundle bundle = new Bundle();
		bundle.putString("article_id", article.getIdString());
		bundle.putString("article_title", article.getTitle());
		bundle.putString("category", article.getCategoryName());
		bundle.putInt("magazine_id", article.getMagazineId());
		bundle.putBoolean("premium", article.isPremium());
		return bundle;
	}

	public static void onContentSelected(String type, String id, String title) {
		Bundle params = new Bundle();
		params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
		params.putString(FirebaseAnalytics.Param.ITEM_ID, id);
		params.putString(FirebaseAnalytics.Param.ITEM_NAME, title);
		logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
	}

	/** An article event of the audience measurement: its page address and title. */
	public static void ioSdkArticleEvent(Article article, EventType eventType) {
		if (app == null) {
			return;
		}
		Map<String, Object> data = new HashMap<>();
		// The page address is built from the article id. A null title is sent as an empty page
		// name.
		data.put("url", "https://www.news.example/clanek/" + article.getIdString());
		data.put("page", article.getTitle() != null ? article.getTitle() : "");
		IoSdk.getInstance(app).trackEvent(eventType, data);
	}

	public static void logArticleScrollToEnd(Article article) {
		logEvent("article_scroll_to_end", bundleArticle(article));
	}

	public static void logWebVideoOpen(String url, String articleId) {
		Bundle params = new Bundle();
		params.putString("url", url);
		params.putString("article_id", articleId);
		logEvent("web_video_open", params);
	}

	public static void setThemeType(String theme) {
		setUserProperty("theme", theme);
	}

	public static void setDeveloperModeEnabled(boolean enabled) {
		setUserProperty("developer_mode", Boolean.toString(enabled));
	}

	/**
	 * Shared by the theme, developer-mode and login-state setters, which pass their values as
	 * text; nothing is set before initApp.
	 */
	public static void setUserProperty(String name, String value) {
		if (firebase != null) {
			firebase.setUserProperty(name, value);
		}
	}

	public static void setUserLoggedIn(boolean loggedIn) {
		setUserProperty("logged_in", Boolean.toString(loggedIn));
	}

	/**
	 * Passes the uid to Firebase as the user id.
	 */
	public static void setUserUid(String uid) {
		if (firebase != null) {
			firebase.setUserId(uid);
		}
	}
}
