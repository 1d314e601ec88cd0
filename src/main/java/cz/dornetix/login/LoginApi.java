/*
 * Static helpers for the userinfo call. One lazily built OkHttp client shares a process-wide
 * cookie manager that accepts all cookies. fetchUserInfoJson sends a bearer-authenticated GET to
 * the discovered userinfo endpoint, or to a fixed fallback URL when discovery has produced none.
 * execute runs the call synchronously on the calling thread and turns any exception into a null
 * result.
 */
package cz.dornetix.login;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.JavaNetCookieJar;

import android.net.Uri;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.concurrent.TimeUnit;

class LoginApi
{
    private static OkHttpClient httpClient;
    private static CookieManager cookieManager;
    private static final int[] statusCodes = {0, 4, 9};

    /**
     * The redirect URI is the custom scheme followed by the target package.
     * SessionManager.initialize checks that an activity in that package handles it, so
     * targetPackage must be set before this is called.
     */
    public static Uri getRedirectUri(){
        String packageName = SessionManager.targetPackage;
        String uri = "cnclogin://" + packageName;
        return Uri.parse(uri);
    }

    /**
     * synchronized so that concurrent first calls create a single manager.
     */
    public static synchronized CookieManager getCookieManager(){
        if(cookieManager == null){
            cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        }
        return cookieManager;
    }

    public static synchronized OkHttpClient getHttpClient(){
        if(httpClient == null){
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // Cookies from responses go into the shared CookieManager and are sent back on later
            // requests through this client.
            builder.cookieJar(new JavaNetCookieJar(getCookieManager()));
            builder.connectTimeout(10L, TimeUnit.SECONDS);
            builder.readTimeout(10L, TimeUnit.SECONDS);
            builder.writeTimeout(30L, TimeUnit.SECONDS);
            httpClient = builder.build();
        }
        return httpClient;
    }

    public static String fetchUserInfoJson(String accessToken){
        LoginManager loginManager = SessionManager.getInstance().getLoginManager();

        Uri userInfoUri = loginManager.getUserInfoUri();
        // The fixed endpoint is used when there is no configuration yet or it lacks a discovery
        // document.
        String userInfoUrl = (userInfoUri != null) ? userInfoUri.toString() : "https://login.news-publisher.example/connect/userinfo";

        Request request = buildGetRequest(userInfoUrl, accessToken);
        DataResponse response = execute(request);

        // A null response means the request threw, and the caller then gets null.
        return (response != null) ? response.getData() : null;
    }

    private static Request buildGetRequest(String url, String authToken){
        return buildRequest(url, null, authToken);
    }

    private static Request buildRequest(String url, final RequestBody body, String authToken){
        Request.Builder builder = new Request.Builder();
        builder.url(url);

        String authHeader = "Bearer " + authToken;
        builder.addHeader("Authorization", authHeader);

        // A body switches the request to POST; without one the builder's default GET is used.
        if(body != null){
            builder.post(body);
        }

        return builder.build();
    }

    private static DataResponse execute(Request request){
        DebugLogger.log("Do API Request: " + request.url() + ", " + request.method());

        try{
            OkHttpClient client = getHttpClient();
            Response response = client.newCall(request).execute();

            String responseData = null;
            ResponseBody body = response.body();

            if(body != null){
                // string() reads the whole body into memory, and it has to be read before the
                // response is closed.
                responseData = body.string();
            }

            response.close();

            int statusCode = response.code();

            return DataResponse.create(statusCode, null, responseData);
        }
        catch(Exception ignored){
            return null;
        }
    }
}
