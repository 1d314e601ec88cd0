/*
 * Sends messages to the info log, tag CNCLogin, only while the static debugEnabled flag is set.
 */
package cz.dornetix.login;

import android.util.Log;

class DebugLogger {
    public static boolean debugEnabled;

    public static void log(String str) {
        if (debugEnabled) {
            Log.i("CNCLogin", str);
        }
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }
}
