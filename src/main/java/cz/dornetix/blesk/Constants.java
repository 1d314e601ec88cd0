/*
 * Shared constants for the app's screens: request codes, the update intervals used to decide when
 * lists reload, package-name arrays for other apps, ad unit paths for each screen type and fixed
 * ad sizes. Fields of an interface are implicitly public, static and final.
 */
package cz.dornetix.blesk;

import android.text.format.DateUtils;

import com.google.android.gms.ads.AdSize;

public interface Constants {

	String AUTO_PACKAGE_NAME = "cz.dornetix.auto";
	String E15_PACKAGE_NAME = "cz.cni.e15";
	/**
	 * Distinct request codes, so each returned result can be told apart.
	 */
	int REQUEST_HOME_PRESSED = 7000;
	int REQUEST_PURCHASE_SCREEN = 7001;
	int REQUEST_LOGIN_PROMOCODE = 7002;

	// Delay constants (short & long updates)
	long UPDATE_DURATION_SHORT = DateUtils.MINUTE_IN_MILLIS * 10;
	/**
	 * The short interval, 600,000 ms, decides whether a screen reloads. The long interval,
	 * 1,800,000 ms, also scrolls the list back to the top.
	 */
	long UPDATE_DURATION_LONG = DateUtils.MINUTE_IN_MILLIS * 30;

	// Package names of other apps
	String[] REFLEX_PACKAGE_NAMES = {
			"cz.ringieraxelspringer.reflexgoogle",
			"cz.ringieraxelspringer.reflex",
			"cz.ringieraxelspringer.reflex2"};
	String[] ISPORT_PACKAGE_NAMES = {
			"cz.ringieraxelspringer.iSport",
			"cz.ringieraxelspringer.iSport.samsungapps",
			"cz.ringieraxelspringer.iSport.se"
	};

	// Ad unit IDs (Google)
	String AD_HOMEPAGE_BANNER_1 = "/0000000000/example/app/mobile_rectangle_2/category/homepage";
	String AD_HOMEPAGE_BANNER_2 = "/0000000000/example/app/under_article/category/homepage";
	String AD_HOMEPAGE_NATIVE_1 = "/0000000000/example/app/mobile_rectangle_repeater/category/homepage";

	String AD_CATEGORY_BANNER_1 = "/0000000000/example/app/mobile_rectangle_2/category/ostatni";
	String AD_CATEGORY_BANNER_2 = "/0000000000/example/app/under_article/category/ostatni";
	String AD_CATEGORY_NATIVE_1 = "/0000000000/example/app/mobile_rectangle_repeater/category/ostatni";

	String AD_ARTICLE_BANNER_1 = "/0000000000/example/app/mobile_rectangle_2/article";
	String AD_ARTICLE_BANNER_2 = "/0000000000/example/app/under_article/article";
	String AD_ARTICLE_NATIVE_1 = "/0000000000/example/app/mobile_rectangle_repeater/article";

	String AD_GALLERY_PAGE = "/0000000000/example/app/mobile_rectangle_2/gallery";

	// Admob ad sizes
	AdSize AD_SIZE_300x250 = new AdSize(300, 250);
	/**
	 * Sizes are given as width and height, so AD_SIZE_300x600 is 300 wide and 600 tall.
	 */
	AdSize AD_SIZE_300x300 = new AdSize(300, 300);
	AdSize AD_SIZE_336x280 = new AdSize(336, 280);
	AdSize AD_SIZE_300x600 = new AdSize(300, 600);
	AdSize AD_SIZE_480x300 = new AdSize(480, 300);
}
