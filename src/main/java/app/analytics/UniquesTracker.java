/*
 * Tells whether a day has passed since the last saved uniques time, kept in a preferences file
 * that clearSavedData leaves alone.
 */
package app.analytics;

import android.content.Context;
import android.content.SharedPreferences;

public class UniquesTracker {
    public Context context;

    public UniquesTracker(Context context) {
        this.context = context;
    }

    public boolean isUniquesTimeExpired() {
        SharedPreferences sharedPref = context
                .getSharedPreferences("shared_pref_io_sdk", Context.MODE_PRIVATE);

        long lastVisitTime = sharedPref.getLong("uniques_time", -1);
        long currentTime = System.currentTimeMillis();

        // -1 means no time has been saved yet, which counts as expired. Otherwise the elapsed
        // milliseconds are truncated to seconds and compared with 86400; e.g. 90000 seconds ago is
        // expired.
        if (lastVisitTime != -1) {
            return ((currentTime - lastVisitTime) / 1000) >= 24 * 60 * 60;
        }

        return true;
    }

    public void saveUniquesTime() {
        context.getSharedPreferences("shared_pref_io_sdk", Context.MODE_PRIVATE)
                .edit()
                .putLong("uniques_time", System.currentTimeMillis())
                .apply();
    }
}
