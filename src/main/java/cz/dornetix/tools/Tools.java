/*
 * Stateless helpers used across the apps, most of them driven by a Context: installation id,
 * connection type, screen and system-bar sizes, recursive file size and deletion, links that try a
 * store app before a web page, and a reversible string encoding. The only mutable state is a
 * generated device id kept in a private preferences file and a per-process flag that lets the
 * WebView night-mode step run once.
 */
package cz.dornetix.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers shared by the apps: device, connection, screen, files, store links and the
 * encoding of stored preference values.
 */
public class Tools implements Constants {
    /**
     * Private preferences file; together with the key below it holds the generated device id.
     */
    private static final String PREFS = "cz.dornetix.tools";
    private static final String KEY_DEVICE_ID = "device_id";
    /** Publisher page in Google Play; placeholder id. */
    private static final String PUBLISHER_PAGE = "https://play.google.com/store/apps/dev?id=0000000000000000000";
    private static boolean webViewFixed = false;

    /** A stable id of this installation: the Android id, or a random one kept in preferences. */
    @SuppressLint("HardwareIds")
    public static synchronized String getDeviceId(Context context) {
        // Synchronized so two threads cannot each generate and store a different random id.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null or empty Android id falls through to the stored id.
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        id = prefs.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            // A UUID without dashes, giving 32 hex characters.
            id = UUID.randomUUID().toString().replace("-", "");
            // apply writes in the background, but the in-memory preferences change at once, so the
            // next call already returns this id.
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker when the model already starts with it: maker "abc", model
        // "Abc 7" gives "Abc 7"; maker "abc", model "Z5" gives "Abc Z5".
        if (model != null && manufacturer != null && model.toLowerCase(Locale.ROOT).startsWith(manufacturer.toLowerCase(Locale.ROOT))) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    public static String capitalize(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        // Only the first character is upper-cased, in the default locale; the rest is kept as
        // given.
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /** One of the CONNECTION_TYPE_* values of {@link Constants}. */
    public static int getConnectionType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Missing info or a network that is not connected counts as no connection, whatever type
        // is reported.
        if (info == null || !info.isConnected()) {
            return CONNECTION_TYPE_NONE;
        }
        // Ethernet is reported as the same value as Wi-Fi.
        if (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET) {
            return CONNECTION_TYPE_WIFI;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return CONNECTION_TYPE_UNKNOWN;
        }
        // Mobile subtypes are grouped by generation; any subtype not listed, including newer ones,
        // falls to UNKNOWN.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return CONNECTION_TYPE_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return CONNECTION_TYPE_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return CONNECTION_TYPE_4G;
            case TelephonyManager.NETWORK_TYPE_NR:
                return CONNECTION_TYPE_5G;
            default:
                return CONNECTION_TYPE_UNKNOWN;
        }
    }

    @SuppressWarnings("deprecation")
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service gives null, which callers treat as offline.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidthDp(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixels divided by density and rounded, e.g. 1080 px at density 2.625 gives 411.4, then
        // 411.
        return Math.round(metrics.widthPixels / metrics.density);
    }

    public static int getScreenHeightDp(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.round(metrics.heightPixels / metrics.density);
    }

    /** The width that does not change with rotation on a phone (its shorter side); on a tablet the current width. */
    public static int getFixedScreenWidth(Context context) {
        int width = getScreenWidth(context);
        // On a phone the shorter side is used, so 1080x2340 gives 1080 in both portrait and
        // landscape.
        return isPhoneDevice(context) ? Math.min(width, getScreenHeight(context)) : width;
    }

    public static boolean isPhoneDevice(Context context) {
        // A smallest width under 600 dp counts as a phone, whatever the current orientation.
        return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    public static boolean isOrientationLandscape(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getStatusBarHeight(Context context) {
        return getDimensionPixelSize("status_bar_height", context);
    }

    public static int getNavigationBarHeight(Activity activity) {
        return getDimensionPixelSize("navigation_bar_height", activity);
    }

    @SuppressLint({"DiscouragedApi", "InternalInsetResource"})
    private static int getDimensionPixelSize(String name, Context context) {
        // Looked up by name among the platform's resources; when the name is absent the id is 0
        // and the method returns 0.
        int id = context.getResources().getIdentifier(name, "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static boolean isActivityRunning(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /** Every view of the given type in the tree under the group, the group itself included. */
    public static <T> ArrayList<T> getViewsByType(ViewGroup group, Class<T> type) {
        ArrayList<T> result = new ArrayList<>();
        // The group is tested before its children, so the result is depth-first with each parent
        // ahead of its descendants; nested groups are tested on entry to the recursive call.
        if (type.isInstance(group)) {
            result.add(type.cast(group));
        }
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                result.addAll(getViewsByType((ViewGroup) child, type));
            } else if (type.isInstance(child)) {
                result.add(type.cast(child));
            }
        }
        return result;
    }

    /** A PendingIntent for an activity, immutable as API 31 and above require. */
    public static PendingIntent createPendingIntent(Context context, int requestCode, Intent intent, int flags) {
        if (Build.VERSION.SDK_INT >= 23) {
            // ORed in from API 23 up, so the caller's other flags are kept.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(context, requestCode, intent, flags);
    }

    public static boolean isMemoryCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static long getDirectorySize(File dir) {
        // A null or missing path counts as 0, and a plain file as its own length.
        if (dir == null || !dir.exists()) {
            return 0;
        }
        if (dir.isFile()) {
            return dir.length();
        }
        long size = 0;
        File[] files = dir.listFiles();
        // listFiles gives null for an unreadable directory, which then adds nothing.
        if (files != null) {
            for (File file : files) {
                size += getDirectorySize(file);
            }
        }
        return size;
    }

    public static void deleteRecursive(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // Children go first because a non-empty directory cannot be deleted; for a plain file
        // listFiles is null and it is deleted directly. Failed deletes are not reported.
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    /** A size in bytes for people to read, e.g. 1536 gives "1.5 kB". */
    public static String formatSize(long size) {
        // Values under 1024 stay whole bytes with no decimal.
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"kB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        // Divides at least once, e.g. 5242880 gives 5120, then 5.0 MB. The loop stops at TB, so
        // larger sizes show as many TB. The decimal separator follows the default locale.
        do {
            value /= 1024;
            unit++;
        } while (value >= 1024 && unit < units.length - 1);
        return String.format(Locale.getDefault(), "%.1f %s", value, units[unit]);
    }

    public static boolean isPackageAvailable(String packageName, Context context) {
        try {
            // NameNotFoundException is how the package manager reports that the package cannot be
            // found.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openUrl(String url, Context context) {
        openUri(Uri.parse(url), context);
    }

    public static void openUri(Uri uri, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Starting an activity from a non-activity context needs NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app can open the URI, the call only logs and does nothing else.
            Log.e("no activity for " + uri);
        }
    }

    public static void openAppInGooglePlay(String packageName, Context context) {
        // The store app's own scheme is tried first; openStore falls back to the web address.
        openStore("market://details?id=" + packageName, "https://play.google.com/store/apps/details?id=" + packageName, context);
    }

    public static void openAppInGalaxyApps(String packageName, Activity activity) {
        openStore("samsungapps://ProductDetail/" + packageName, "https://galaxystore.samsung.com/detail/" + packageName, activity);
    }

    public static void openGooglePlayCNCPage(Activity activity) {
        openUrl(PUBLISHER_PAGE, activity);
    }

    public static void openGooglePlaySubscription(String packageName, String subscriptionId, Activity activity) {
        String url = "https://play.google.com/store/account/subscriptions";
        if (!TextUtils.isEmpty(subscriptionId)) {
            // Both values are URL-encoded; without an id the general subscriptions page opens.
            url += "?sku=" + Uri.encode(subscriptionId) + "&package=" + Uri.encode(packageName);
        }
        openUrl(url, activity);
    }

    /**
     * Same flag rule as openUri, but a missing handler leads to the web URL instead of a log
     * entry.
     */
    private static void openStore(String storeUri, String webUrl, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUri));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The fallback can itself only log if nothing handles the web URL.
            openUrl(webUrl, context);
        }
    }

    /**
     * The first WebView of a process resets the app's night mode; making one early and applying
     * the chosen mode again keeps the theme.
     */
    public static void nightModeWebViewFix(Context context) {
        if (webViewFixed) {
            return;
        }
        // Set before the attempt, so a failing WebView is not retried.
        webViewFixed = true;
        try {
            // Creating and destroying one triggers the reset now, instead of later when a real
            // WebView is shown.
            new WebView(context).destroy();
        } catch (Exception e) {
            Log.e("WebView not available: " + e.getMessage());
        }
        // Applies the current default mode again to undo that reset.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.getDefaultNightMode());
    }

    /** Encodes a value for storing (AES keyed by the key's SHA-256, Base64); null gives null. */
    public static String encryptString(String value, String key) {
        if (value == null) {
            return null;
        }
        try {
            byte[] data = cipher(Cipher.ENCRYPT_MODE, key).doFinal(value.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /** Decodes what {@link #encryptString} gave with the same key; null when it cannot. */
    public static String decryptString(String value, String key) {
        if (value == null) {
            return null;
        }
        try {
            // Invalid Base64, a wrong key or damaged data all throw, and each case ends as null.
            byte[] data = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(value, Base64.NO_WRAP));
            return new String(data, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        // The 32-byte SHA-256 digest serves as an AES-256 key; a null key is hashed as the text
        // "null".
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(String.valueOf(key).getBytes(StandardCharsets.UTF_8));
        // No IV is used, so the same value and key always give the same output.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(hash, "AES"));
        return cipher;
    }
}
