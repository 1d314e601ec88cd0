/*
 * Tells whether 15 minutes have passed since the last saved visit time, kept in the same
 * preferences file as the uniques time under its own key.
 */
package app.analytics;

import android.content.Context;
import android.content.SharedPreferences;

public class VisitTracker {
    public final Context context;

    public VisitTracker(Context context) {
        this.context = context;
    }

    public boolean isVisitTimeExpired() {
        SharedPreferences sharedPref = context
                .getSharedPreferences("shared_pref_io_sdk", Context.MODE_PRIVATE);

        long lastVisitTime = sharedPref.getLong("visits_time", -1);
        long currentTime = System.currentTimeMillis();

        // -1 means no time has been saved yet, which counts as expired. Otherwise the elapsed
        // seconds are compared with 900; e.g. 899.9 seconds truncates to 899 and is not yet
        // expired.
        if (lastVisitTime != -1) {
            return ((currentTime - lastVisitTime) / 1000) >= 15 * 60;
        }

        return true;
    }

    public void saveVisitTime() {
        context.getSharedPreferences("shared_pref_io_sdk", Context.MODE_PRIVATE)
                .edit()
                .putLong("visits_time", System.currentTimeMillis())
                .apply();
    }
}
