/*
 * Keeps one shared OkHttp client that stores every cookie and carries a set of default headers for
 * each request it builds. Every createRequest overload ends in the private three-argument one,
 * which merges the defaults with headers given for that call and makes the request a POST when a
 * body is given. The execute methods send the request through FirebasePerfOkHttpClient and return
 * the open Response. The doRequest methods read the whole body into a DataResponse and close the
 * response. Headers set with setHeadParam apply only to requests built after that call.
 */
package cz.dornetix.tools;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class HttpClient {

    /**
     * Marked volatile so a thread sees the instance once it is set; writes happen inside the
     * synchronized getInstance.
     */
    private static volatile HttpClient instance = null;
    private final OkHttpClient httpClient;
    private final CookieManager cookieManager;
    /**
     * A concurrent map, so setHeadParam can run on one thread while createRequest copies the map
     * on another.
     */
    private final Map<String, String> headParams = new ConcurrentHashMap<>();

    private HttpClient() {
        instance = this;
        cookieManager = new CookieManager();
        // Cookies from any host are accepted and sent back on later calls through the
        // JavaNetCookieJar below.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        httpClient = new OkHttpClient
                .Builder()
                .cookieJar(new JavaNetCookieJar(cookieManager))
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    public static synchronized HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    public Request createRequest(String uri) {
        return createRequest(uri, null, null);
    }

    public DataResponse doRequest(String uri) throws IOException {
        return doRequest(createRequest(uri));
    }

    public Response execute(Request request) throws IOException {
        // The returned Response stays open; the caller must close it to free the connection.
        return FirebasePerfOkHttpClient.execute(httpClient.newCall(request));
    }

    public CookieManager getCookieManager() {
        return cookieManager;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    public void setHeadParam(String key, String value) {
        // A null value removes the header, since ConcurrentHashMap rejects null values.
        if (value == null) {
            headParams.remove(key);
        } else {
            headParams.put(key, value);
        }
    }

    public Request createRequest(String uri, Map<String, String> headerParams) {
        return createRequest(uri, null, headerParams);
    }

    public DataResponse doRequest(String uri, RequestBody multiformBody) throws IOException {
        return doRequest(createRequest(uri, multiformBody));
    }

    public Response execute(String uri) throws IOException {
        return execute(createRequest(uri));
    }

    public Request createRequest(String uri, RequestBody body) {
        return createRequest(uri, body, null);
    }

    public DataResponse doRequest(String uri, RequestBody multiformBody, Map<String, String> headerParams) throws IOException {
        return doRequest(createRequest(uri, multiformBody, headerParams));
    }

    /**
     * Sestaví požadavek se společnými a zadanými hlavičkami a volitelným tělem.
     */
    private Request createRequest(String uri, RequestBody multiformBody, Map<String, String> headerParams) {
        Request.Builder builder = new Request.Builder().url(uri);
        // Works on a copy so per-call headers never change the shared defaults. With defaults
        // {Accept: json} and a call map {Accept: xml, X: 1}, the request gets Accept: xml and X:
        // 1.
        Map<String, String> headMap = new HashMap<>(headParams);
        if (headerParams != null) {
            for (Map.Entry<String, String> entry : headerParams.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Entries with a null key or value are skipped rather than overriding a default.
                if (key != null && value != null) {
                    headMap.put(key, value);
                }
            }
        }
        for (Map.Entry<String, String> entry : headMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (key != null && value != null) {
                // header() replaces any earlier value of the same name, so each key is sent once.
                builder.header(key, value);
            }
        }
        // Without a body the builder keeps OkHttp's default GET.
        if (multiformBody != null) {
            builder.post(multiformBody);
        }
        return builder.build();
    }

    public DataResponse doRequest(Request request) throws IOException {
        String body = null;
        Response response = execute(request);
        ResponseBody responseBody = response.body();
        if (responseBody != null) {
            // string() reads the whole body into memory before the response is closed.
            body = responseBody.string();
        }
        response.close();
        // The status code comes from the status line, which is already parsed, so reading it after
        // close works.
        return DataResponse.create(response.code(), null, body);
    }

    public Response execute(String uri, RequestBody multiformBody) throws IOException {
        return execute(createRequest(uri, multiformBody));
    }
}
