package cz.dornetix.tools;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The apps' logger: writes to logcat under one tag while enabled, and optionally appends to
 * log.txt in the app's files folder.
 */
public class Log {
    private static String tag = "Log";
    private static boolean enabled = false;
    private static boolean errorsAlways = false;
    private static File logFile = null;

    /**
     * @param errorsAlways errors are written even while logging is disabled
     */
    public static void init(String tag, boolean enabled, boolean logToFile, boolean errorsAlways, Context context) {
        Log.tag = tag;
        Log.enabled = enabled;
        Log.errorsAlways = errorsAlways;
        // Null when file logging is off. toFile checks for that first.
        logFile = logToFile ? new File(context.getFilesDir(), "log.txt") : null;
    }

    public static void e(String message) {
        if (enabled || errorsAlways) {
            // String.valueOf turns a null message into the text "null".
            android.util.Log.e(tag, String.valueOf(message));
            toFile("E", message);
        }
    }

    /**
     * Synchronized so lines from several threads do not interleave. The file is opened in append
     * mode on every call, so it grows with each entry.
     */
    private static synchronized void toFile(String level, String message) {
        if (logFile == null) {
            return;
        }
        // Locale.US keeps the timestamp digits and layout the same whatever the device language.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(time + " " + level + "/" + tag + ": " + message + "\n");
        } catch (IOException ignored) {
            // a log that cannot be written is not reported again
        }
    }
}
