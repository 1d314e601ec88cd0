package cz.dornetix.login;

import ah.c0_2;
import ah.e0_2;
import ah.f0_2;
import ah.g0_2;
import ah.h0_2;
import ah.z_2;

import android.net.Uri;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.concurrent.TimeUnit;

/**
 * HTTP helpers for the user-info call, with a shared cookie-aware client.
 */
class LoginApi
{
    private static c0_2 httpClient;
    private static CookieManager cookieManager;
    private static final int[] statusCodes = {0, 4, 9};

    public static Uri getRedirectUri(){
        String packageName = SessionManager.targetPackage;
        String uri = "cnclogin://" + packageName;
        return Uri.parse(uri);
    }

    public static synchronized CookieManager getCookieManager(){
        if(cookieManager == null){
            cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        }
        return cookieManager;
    }

    /**
     * Built lazily once; 10-second timeouts for connect and one I/O direction, 30 seconds for the
     * other.
     */
    public static synchronized c0_2 getHttpClient(){
        if(httpClient == null){
            c0_2.a_2 builder = new c0_2.a_2();
            builder.d(new z_2(getCookieManager()));
            builder.c(10L, TimeUnit.SECONDS);
            builder.J(10L, TimeUnit.SECONDS);
            builder.I(30L, TimeUnit.SECONDS);
            httpClient = builder.b();
        }
        return httpClient;
    }

    /**
     * Falls back to a fixed endpoint when no configuration is loaded; returns null on any failure.
     */
    public static String fetchUserInfoJson(String accessToken){
        LoginManager loginManager = SessionManager.getInstance().getLoginManager();

        Uri discoveryUri = loginManager.getDiscoveryUri();
        String discoveryString = (discoveryUri != null) ? discoveryUri.toString() : "https://login.news-publisher.example/connect/userinfo";

        e0_2 request = buildGetRequest(discoveryString, accessToken);
        ApiResponse response = execute(request);

        return (response != null) ? response.getData() : null;
    }

    private static e0_2 buildGetRequest(String url, String authToken){
        return buildRequest(url, null, authToken);
    }

    private static e0_2 buildRequest(String url, final f0_2 body, String authToken){
        e0_2.a_2 builder = new e0_2.a_2();
        builder.i(url);

        String authHeader = "Bearer " + authToken;
        builder.a("Authorization", authHeader);

        if(body != null){
            builder.f(body);
        }

        return builder.b();
    }

    private static ApiResponse execute(e0_2 request){
        DebugLogger.log("Do API Request: " + request.i() + ", " + request.e());

        try{
            c0_2 client = getHttpClient();
            g0_2 response = client.a(request).k();

            String responseData = null;
            h0_2 body = response.a();

            if(body != null){
                responseData = body.p();
            }

            // The body is read before closing; the status code stays readable afterwards.
            response.close();

            int statusCode = response.k();

            return ApiResponse.create(statusCode, null, responseData);
        }
        catch(Exception ignored){
            return null;
        }
    }
}
