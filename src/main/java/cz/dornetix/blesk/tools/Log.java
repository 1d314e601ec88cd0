/*
 * Sets up the shared logging base class with the app tag, with console and file logging both off.
 */
package cz.dornetix.blesk.tools;

import android.content.Context;

public class Log extends cz.dornetix.tools.Log {

	public static final String TAG = "BLESK";
	public static final boolean ENABLED = false;
	public static final boolean LOG_TO_FILE = false;

	public static void init(Context context) {
		cz.dornetix.tools.Log.init(TAG, ENABLED, LOG_TO_FILE, false, context);
	}

}
