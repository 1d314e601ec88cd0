/*
 * Decides, from a remotely hosted JSON rule list, whether this app version runs normally, should
 * be updated or must stop; it also signs short-lived JWTs that identify the device and user.
 * getAppVersionStatus downloads the rules only on a connection of 3G class or better, caches them
 * in the "cnc" preferences and evaluates the cached copy, so it still works offline once a copy
 * exists. Its side effects store the reminder frequency and termination texts that
 * canDisplayAppUpdateRecommendation and getAppTerminationData read later, so it should run before
 * either. Every failure inside getAppVersionStatus falls back to APP_STATUS_OK.
 */
package cz.dornetix.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cz.dornetix.login.CNCUser;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.Iterator;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class CNCData {
    /**
     * Status codes returned by getAppVersionStatus; rule values in the remote JSON are compared
     * against these same numbers.
     */
    public static final int APP_STATUS_OK = 0;
    public static final int APP_STATUS_TERMINATED = 3;
    public static final int APP_STATUS_UPDATE_RECOMMENDED = 1;
    public static final int APP_STATUS_UPDATE_REQUIRED = 2;
    private static final String FILE_PREFERENCES_CNC = "cnc";
    /**
     * Preference key shared by both version checks: isNewAppVersionAvailable stores an int here,
     * while getAppVersionStatus stores a JSON array string.
     */
    private static final String KEY_CONFIG_JSON = "cnc_ver";
    public static final String KEY_SSO_AUTH_TOKEN = "CNC-Auth-Token";
    public static final String KEY_SSO_DEVICE_ID = "CNC-Device-ID";
    private static final String KEY_TERMINATE_BUTTON = "cnc_ter_b";
    private static final String KEY_TERMINATE_TEXT = "cnc_ter_x";
    private static final String KEY_TERMINATE_TITLE = "cnc_ter_t";
    private static final String KEY_TERMINATE_URL = "cnc_ter_u";
    /**
     * Reminder counter and frequency read by canDisplayAppUpdateRecommendation; they are cleared
     * together with the termination texts whenever the downloaded rules change.
     */
    private static final String KEY_UPDATE_COUNT = "cnc_udt_c";
    private static final String KEY_UPDATE_FREQUENCY = "cnc_udt_f";
    public static final String LOGIN_API_VERSION = "1";
    public static final String URL_APP_VERSION = "https://img.media-portal.example/static/data/sport/app-branding/_ver.json";
    public static final String URL_APP_VERSION_2 = "https://img.media-portal.example/static/data/sport/app-branding/_ver2.json";
    public static final String URL_PRIVACY_POLICY = "https://www.publisher.example/informace-o-zpracovani";
    public static final String URL_TERMS_OF_SERVICE = "https://www.publisher.example/uzivani-sluzby";
    public static final String URL_TERMS_OF_USE = "https://www.publisher.example/podminky-uzivani";
    public static final String URL_TERMS_PAID_CONTENT = "https://www.publisher.example/clanek/2555/podminky-pro-poskytovani-placeneho-obsahu";
    public static final String URL_TERMS_SUBSCRIPTION = "https://www.publisher.example/podminky-poskytovani-elektronickeho-predplatneho";

    public static void generateStringCharArray(String str) {
    }

    public static String JWTSign() {
        char[] keyChars = {'J', 'W', 'T', '_', 'S', 'I', 'G', 'N', 'I', 'N', 'G', '_', 'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', '0', '0', '0', '0'};
        return new String(keyChars);
    }

    /**
     * Reads the "And" object of the older version file and treats the int under os as the newest
     * version. A missing os entry is stored as 0, and any exception leaves the result false.
     */
    @Deprecated
    public static boolean isNewAppVersionAvailable(String os, int currentVersion, Context context) {
        boolean availableUpdate = false;
        try {
            SharedPreferences sharedPref = context.getSharedPreferences(FILE_PREFERENCES_CNC, Context.MODE_PRIVATE);
            int remoteVersion = sharedPref.getInt(KEY_CONFIG_JSON, 0);
            // 3G, 4G, 5G and Wi-Fi all pass this check, since their codes are 3 or more.
            if (Tools.getConnectionType(context) >= Constants.CONNECTION_TYPE_3G) {
                JSONObject json = DataUtil.download(URL_APP_VERSION).asJSONObject().getJSONObject();
                if (json != null) {
                    JSONObject jsonOS = json.getJSONObject("And");
                    int newVersion = jsonOS.optInt(os, 0);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt(KEY_CONFIG_JSON, newVersion);
                    editor.apply();
                    remoteVersion = newVersion;
                }
            }
            // compares against the version just downloaded, or the cached one without a download
            if (currentVersion < remoteVersion) {
                availableUpdate = true;
            }
        } catch (Exception e) {
        }
        return availableUpdate;
    }

    public static int getAppVersionStatus(String os, int currentVersion, Context context) {
        SharedPreferences sharedPref;
        int result = APP_STATUS_OK;
        try {
            sharedPref = context.getSharedPreferences(FILE_PREFERENCES_CNC, Context.MODE_PRIVATE);
            if (Tools.getConnectionType(context) >= Constants.CONNECTION_TYPE_3G) {
                JSONObject json = DataUtil.download(URL_APP_VERSION_2).asJSONObject().getJSONObject();
                if (json != null) {
                    JSONObject jsonOS = json.getJSONObject("And");
                    // The rules are a JSON array under the os key inside "And", for example
                    // {"And":{"phone":[...]}}.
                    JSONArray newVerJsonArray = jsonOS.optJSONArray(os);
                    if (newVerJsonArray == null) {
                        // the entry may be an alias naming another entry
                        newVerJsonArray = jsonOS.optJSONArray(jsonOS.optString(os, os));
                    }
                    // When os maps to neither an array nor a string, optString returns os itself,
                    // so the second lookup fails too and the cache is left untouched.
                    if (newVerJsonArray != null) {
                        String currentVerJson = null;
                        try {
                            // getString throws when the key holds an int, as written by
                            // isNewAppVersionAvailable; the old value is then treated as absent.
                            currentVerJson = sharedPref.getString(KEY_CONFIG_JSON, null);
                        } catch (Exception e) {
                        }
                        String newVerJson = newVerJsonArray.toString();
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString(KEY_CONFIG_JSON, newVerJson);
                        // Comparing the serialised arrays detects changed rules. Stale termination
                        // texts and reminder counters are dropped only then, and are kept while
                        // the rules stay the same so the reminder cycle carries on.
                        if (!newVerJson.equals(currentVerJson)) {
                            editor.remove(KEY_TERMINATE_TITLE);
                            editor.remove(KEY_TERMINATE_TEXT);
                            editor.remove(KEY_TERMINATE_BUTTON);
                            editor.remove(KEY_TERMINATE_URL);
                            editor.remove(KEY_UPDATE_FREQUENCY);
                            editor.remove(KEY_UPDATE_COUNT);
                        }
                        editor.apply();
                    }
                }
            }
        } catch (Exception e) {
            return APP_STATUS_OK;
        }
        JSONArray savedVerJsonArray;
        try {
            // Evaluates the cached copy even when nothing was downloaded. With no cache, new
            // JSONArray(null) throws and the result is OK.
            String savedVerJson = sharedPref.getString(KEY_CONFIG_JSON, null);
            savedVerJsonArray = new JSONArray(savedVerJson);
        } catch (Exception e) {
            return APP_STATUS_OK;
        }
        try {
            // Each array element is an object whose keys are comparisons against currentVersion
            // and whose values are status codes; keys such as freq or title match no prefix and
            // are ignored. When several rules match, the one evaluated last wins. Example:
            // currentVersion 118 with {"<120": 1, "freq": 3} gives status 1 and stores frequency
            // 3.
            for (int i = 0; i < savedVerJsonArray.length(); i++) {
                JSONObject onestate = savedVerJsonArray.getJSONObject(i);
                Iterator<String> it = onestate.keys();
                while (it.hasNext()) {
                    try {
                        String state = it.next();
                        int verChangeAction = -1;
                        // The two-character prefixes are tested before > and <. Otherwise ">=5"
                        // would be read as > followed by "=5", which Integer.decode rejects.
                        if (state.startsWith(">=")) {
                            int ver = Integer.decode(state.replace(">=", ""));
                            if (currentVersion >= ver) {
                                verChangeAction = onestate.optInt(state);
                            }
                        } else if (state.startsWith("<=")) {
                            int ver = Integer.decode(state.replace("<=", ""));
                            if (currentVersion <= ver) {
                                verChangeAction = onestate.optInt(state);
                            }
                        } else if (state.startsWith(">")) {
                            int ver = Integer.decode(state.replace(">", ""));
                            if (currentVersion > ver) {
                                verChangeAction = onestate.optInt(state);
                            }
                        } else if (state.startsWith("<")) {
                            int ver = Integer.decode(state.replace("<", ""));
                            if (currentVersion < ver) {
                                verChangeAction = onestate.optInt(state);
                            }
                        } else if (state.startsWith("=")) {
                            int ver = Integer.decode(state.replace("=", ""));
                            if (currentVersion == ver) {
                                verChangeAction = onestate.optInt(state);
                            }
                        }
                        // A recommendation stores its reminder frequency, which defaults to 1 when
                        // freq is absent; a frequency of 1 makes the reminder show on every check.
                        if (verChangeAction == APP_STATUS_UPDATE_RECOMMENDED) {
                            int frequency = onestate.optInt("freq", 1);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putInt(KEY_UPDATE_FREQUENCY, frequency);
                            editor.apply();
                        }
                        // Empty strings are stored as null, so getAppTerminationData reports every
                        // absent field as null.
                        if (verChangeAction == APP_STATUS_TERMINATED) {
                            String title = onestate.optString("title");
                            String text = onestate.optString("text");
                            String button = onestate.optString("button");
                            String url = onestate.optString("url");
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString(KEY_TERMINATE_TITLE, TextUtils.isEmpty(title) ? null : title);
                            editor.putString(KEY_TERMINATE_TEXT, TextUtils.isEmpty(text) ? null : text);
                            editor.putString(KEY_TERMINATE_BUTTON, TextUtils.isEmpty(button) ? null : button);
                            editor.putString(KEY_TERMINATE_URL, TextUtils.isEmpty(url) ? null : url);
                            editor.apply();
                        }
                        // A matching rule overrides any earlier match, even one with a higher
                        // status.
                        if (verChangeAction != -1) {
                            result = verChangeAction;
                        }
                    } catch (Exception e) {
                        // entries with a malformed version key are skipped
                    }
                }
            }
        } catch (Exception e) {
            return APP_STATUS_OK;
        }
        return result;
    }

    /**
     * Advances a cyclic counter modulo the stored frequency and returns true only when the counter
     * was at 0. With frequency 3 the calls return true, false, false, true, and so on. A frequency
     * of 0, the default before any recommendation, returns false and leaves the counter alone.
     */
    public static boolean canDisplayAppUpdateRecommendation(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(FILE_PREFERENCES_CNC, Context.MODE_PRIVATE);
        int frequency = sharedPref.getInt(KEY_UPDATE_FREQUENCY, 0);
        boolean result = false;
        if (frequency > 0) {
            int updateCount = sharedPref.getInt(KEY_UPDATE_COUNT, 0);
            boolean showNow = updateCount == 0;
            int newUpdateCount = updateCount + 1;
            if (newUpdateCount >= frequency) {
                newUpdateCount = 0;
            }
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(KEY_UPDATE_COUNT, newUpdateCount);
            editor.apply();
            result = showNow;
        }
        return result;
    }

    /**
     * Returns title, text, button label and button URL in that order; each element is null when
     * nothing is stored.
     */
    public static String[] getAppTerminationData(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(FILE_PREFERENCES_CNC, Context.MODE_PRIVATE);
        String title = sharedPref.getString(KEY_TERMINATE_TITLE, null);
        String text = sharedPref.getString(KEY_TERMINATE_TEXT, null);
        String buttonText = sharedPref.getString(KEY_TERMINATE_BUTTON, null);
        String buttonUrl = sharedPref.getString(KEY_TERMINATE_URL, null);
        String[] data = {title, text, buttonText, buttonUrl};
        return data;
    }

    public static String createJWT(CNCUser user, Context context) {
        // Signs with the key returned by JWTSign and uses the package name as the issuer.
        return createJWT(user, JWTSign(), context.getApplicationContext().getPackageName(), context);
    }

    public static String createJWT(CNCUser user, String key, Context context) {
        return createJWT(user, key, context.getApplicationContext().getPackageName(), context);
    }

    /**
     * Builds a JSON claim set and signs it with HMAC-SHA256 over the UTF-8 bytes of key. Times are
     * whole seconds, and exp lies 30 seconds after iat: at nowMillis 5,000,500, iat is 5000 and
     * exp is 5,030,500 / 1000 = 5030. sid and eml are added only when there is a user, and any
     * failure returns an empty string.
     */
    public static String createJWT(CNCUser user, String key, String appPck, Context context) {
        try {
            long nowMillis = System.currentTimeMillis();
            JSONObject claims = new JSONObject();
            claims.put("iss", appPck);
            claims.put("iat", nowMillis / 1000);
            claims.put("exp", (30000 + nowMillis) / 1000);
            claims.put("did", Tools.getDeviceId(context));
            if (user != null) {
                claims.put("sid", user.getId());
                claims.put("eml", user.getEmail());
            }
            byte[] bytes = key.getBytes("UTF-8");
            SecretKeySpec signingKey = new SecretKeySpec(bytes, 0, bytes.length, SignatureAlgorithm.HS256.getJcaName());
            return Jwts.builder().setPayload(claims.toString()).signWith(signingKey).compact();
        } catch (Exception e) {
            return "";
        }
    }
}
