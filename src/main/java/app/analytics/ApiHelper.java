/*
 * Builds the Retrofit API service and the query strings the SDK sends, and keeps the SDK's saved
 * settings in shared preferences. The query builders read the project id and user key from the
 * static Credentials fields and the page fields from PageData. They encode values with UrlEncoder
 * and throw UrlLengthException once a query exceeds 6000 characters. SessionTracker's timer sends
 * the buildTimeUrl query through a service from newApiService, while getApiService hands out one
 * cached service. saveData, isDataSaved and clearSavedData share one preferences file, and
 * SessionTracker clears it when the user leaves the app.
 */
package app.analytics;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ApiHelper {
    /**
     * Cached service filled lazily by getApiService; it stays null until that first call, and
     * newApiService never touches it.
     */
    public static RequestApi apiService;

    /**
     * Wipes every key in the data file, including the saved marker, so isDataSaved returns false
     * afterwards; apply() writes to disk in the background. The visit and uniques timestamps live
     * in another file and survive this.
     */
    public static void clearSavedData(Context context) {
        context.getSharedPreferences("shared_pref_io_sdk_data", Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply();
    }

    /**
     * Every call builds a new client with 5-second write, read and connect timeouts and a new
     * Retrofit instance bound to RequestApi.
     */
    public static RequestApi createApiService() {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .writeTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .connectTimeout(5, TimeUnit.SECONDS);

        // The flag is read only here, so turning logging on or off later does not change services
        // already built; BODY level logs full request and response bodies.
        if (SdkFlags.loggingEnabled) {
            HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor();
            logInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            clientBuilder.addInterceptor(logInterceptor);
        }

        return new Retrofit.Builder()

                .baseUrl("https://analytics.example")

                .client(clientBuilder.build())
                .build()
                .create(RequestApi.class);
    }

    /**
     * Strips the base address followed by /&/ from the front, then drops everything from the first
     * &s= to the end, e.g. base + "/&/home&s=abc" gives "home".
     */
    public static String extractPagePath(String url) {
        return url.replaceFirst("https://analytics.example/&/", "")
                .replaceFirst("&s=.+", "");
    }

    /**
     * Lazy single instance: the first call builds the service and later calls return the same one.
     */
    public static RequestApi getApiService() {
        if (apiService == null) {
            apiService = createApiService();
        }

        return apiService;
    }

    /**
     * Yields ?k[]=<projectId>:<eventTitle>[title:<event>]&s=<userKey>, where only event passes
     * through UrlEncoder.
     */
    public static String buildEventUrl(Credentials credentials, String event, String eventTitle) throws UrlLengthException {
        String requestUrl = "?k[]=" + Credentials.getProjectId()
                + ":"
                + eventTitle
                + "[title:"
                + UrlEncoder.encode(event)
                + "]&s="
                + Credentials.getUserKey();
        // The limit counts the whole query, user key included, and nothing is returned once it is
        // over.
        if (requestUrl.length() > 6000) {
            throw new UrlLengthException("Url max count=6000");
        }
        return requestUrl;
    }

    /**
     * Unlike getApiService, returns a fresh service on each call; SessionTracker gets its own
     * service this way.
     */
    public static RequestApi newApiService() {
        return createApiService();
    }

    /**
     * Gives the expected length without building the query, e.g. event "abc", action "go" and user
     * key "key" give 22 + 3 + 2 + 2 + 6 = 35, the last term being "&s=key".
     */
    public static int calculateUrlLength(String event, String action) {
        // fixed overhead of the request url around the event and the action
        return 22
                + event.length()
                + 2
                + action.length()
                + ("&s=" + Credentials.getUserKey()).length();
    }

    /**
     * Builds
     * ?k[]=<projectId>:<eventType>[pr:...,platform:...,referrer:...,domain:...,<extras>,debug_id:...,]&s=<userKey>,
     * each field ending in a comma, including the last one before the closing bracket. Values come
     * from the PageData statics. The map is expected to have passed EventValidator, which only
     * allows String and String[] values.
     */
    public static String buildPageUrl(
            boolean useSpecialPrevious, Credentials credentials,
            PageData pageData,
            String eventType,
            Map<String, Object> additionalParams) throws UrlLengthException {
        StringBuilder requestUrl = new StringBuilder("?k[]=")
                .append(Credentials.getProjectId())
                .append(":")
                .append(eventType)
                .append("[");
        // pr holds the previous url when useSpecialPrevious is set, otherwise the current one;
        // both start empty in PageData.
        if (useSpecialPrevious) {
            requestUrl
                    .append("pr")
                    .append(":")
                    .append(UrlEncoder.encode(PageData.getPreviousUrl()))
                    .append(",");
        } else {
            requestUrl
                    .append("pr")
                    .append(":")
                    .append(UrlEncoder.encode(pageData.getCurrentUrl()))
                    .append(",");
        }

        requestUrl
                .append("platform")
                .append(":")
                .append(pageData.getPlatform())
                .append(",")
                .append("referrer")
                .append(":")
                .append(UrlEncoder.encode(pageData.getReferrer()))
                .append(",")
                .append("domain")
                .append(":")
                .append(UrlEncoder.encode(pageData.getDomain()))
                .append(",");

        // Extra fields follow the map's key iteration order; a null map adds none.
        if (additionalParams != null) {
            for (String key : additionalParams.keySet()) {
                Object resultObject = additionalParams.get(key);
                StringBuilder allValues = new StringBuilder();
                // Arrays are joined with |, e.g. {"a", "b"} becomes a|b; the trailing bar is
                // removed only if something was appended, so an empty array gives an empty value.
                if (resultObject instanceof String[]) {
                    String[] values = (String[]) resultObject;
                    for (String value : values) {
                        allValues.append(value).append("|");
                    }
                    if (allValues.length() > 0) {
                        allValues.deleteCharAt(allValues.length() - 1);
                    }
                } else {
                    // Values other than String or String[] fail this cast with ClassCastException;
                    // EventValidator.hasInvalidValues rejects them before this point.
                    allValues.append((String) resultObject);
                }

                // Keys lose every character that is not an ASCII letter, so "user_id2" is sent as
                // userid; two keys that reduce to the same letters both appear.
                requestUrl
                        .append(key.replaceAll("([^a-zA-Z]|^_)", ""))
                        .append(":")
                        .append(UrlEncoder.encode(allValues.toString()))
                        .append(",");
            }
        }

        // debug_id is added only when PageData holds a debug id, as after
        // ConfigBuilder.withDebugId.
        if (pageData.getDebugId() != null) {
            requestUrl.append("debug_id")
                    .append(":")
                    .append(UrlEncoder.encode(pageData.getDebugId()))
                    .append(",");
        }

        requestUrl.append("]&s=")
                .append(Credentials.getUserKey());

        if (requestUrl.length() > 6000) {
            throw new UrlLengthException("Url max count=6000");
        }

        return requestUrl.toString();
    }


    /**
     * Heartbeat query for SessionTracker's timer: ?k[]=<projectId>:time[url:<url>,]&s=<userKey>,
     * with the same 6000-character limit.
     */
    public static String buildTimeUrl(String url, Credentials credentials) throws UrlLengthException {
        StringBuilder requestUrl = new StringBuilder("?k[]=")
                .append(Credentials.getProjectId())
                .append(":")
                .append("time")
                .append("[")
                .append("url")
                .append(":")
                .append(UrlEncoder.encode(url))
                .append(",")
                .append("]&s=")
                .append(Credentials.getUserKey());
        if (requestUrl.length() > 6000) {
            throw new UrlLengthException("Url max count=6000");
        }

        return requestUrl.toString();
    }


    public static boolean isNetworkEnabled(Context context) {
        return SdkFlags.networkEnabled;
    }

    /**
     * True only after saveData has run and before clearSavedData wipes the file; it defaults to
     * false.
     */
    public static boolean isDataSaved(Context context) {
        return context.getSharedPreferences("shared_pref_io_sdk_data", Context.MODE_PRIVATE)
                .getBoolean("shared_key_data_saved", false);
    }

    /**
     * Stores the current Credentials statics with the given domain, debug id and console flag. The
     * saved marker goes into the same edit, so all the keys are applied together.
     */
    public static void saveData(Context context,
                                String domain,
                                String debugId,
                                boolean writeInConsole) {
        context.getSharedPreferences("shared_pref_io_sdk_data", Context.MODE_PRIVATE)
                .edit()
                .putString("shared_key_project_id", Credentials.getProjectId())
                .putString("shared_key_user_key", Credentials.getUserKey())
                .putString("shared_key_domain", domain)
                .putString("shared_key_debug_id", debugId)
                .putBoolean("shared_key_write_in_console", writeInConsole)
                .putBoolean("shared_key_data_saved", true)
                .apply();
    }
}
