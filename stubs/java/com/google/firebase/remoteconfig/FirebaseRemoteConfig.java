/*
 * Stand-in for Firebase Remote Config, which no registry here serves. A fetch reads one JSON object
 * of keys and values from FETCH_URL (answered by the local stand-in server); a failed fetch (a 404,
 * no connection) keeps the values as they were. activate() makes the fetched values the active
 * ones. The getters read the active value, then the default ("", 0, false); a value that is a JSON
 * object or array reads as its JSON text.
 */
package com.google.firebase.remoteconfig;

import android.os.AsyncTask;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class FirebaseRemoteConfig {
    /** Where a fetch reads the keys and values from. */
    public static final String FETCH_URL = "https://firebaseremoteconfig.googleapis.com/config.json";
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    private Map<String, Object> active = new HashMap<>();
    private Map<String, Object> fetched;
    private FirebaseRemoteConfigSettings settings;

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        return Tasks.call(AsyncTask.THREAD_POOL_EXECUTOR, () -> {
            load();
            return null;
        });
    }

    public Task<Boolean> activate() {
        return Tasks.forResult(activateFetched());
    }

    public Task<Boolean> fetchAndActivate() {
        return Tasks.call(AsyncTask.THREAD_POOL_EXECUTOR, () -> {
            load();
            return activateFetched();
        });
    }

    private void load() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(FETCH_URL).openConnection();
        try (InputStream in = connection.getInputStream()) {
            JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            Map<String, Object> values = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, json.get(key));
            }
            synchronized (this) {
                fetched = values;
            }
        } finally {
            connection.disconnect();
        }
    }

    private synchronized boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active = fetched;
        fetched = null;
        return true;
    }

    private synchronized Object value(String key) {
        return active.get(key);
    }

    public String getString(String key) {
        Object value = value(key);
        return value == null ? "" : value.toString();
    }

    public long getLong(String key) {
        Object value = value(key);
        try {
            return value == null ? 0L : Long.parseLong(value.toString());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public boolean getBoolean(String key) {
        Object value = value(key);
        return value != null && Boolean.parseBoolean(value.toString());
    }
}
