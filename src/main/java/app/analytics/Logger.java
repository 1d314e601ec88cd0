/*
 * Logs errors unconditionally and debug messages only when SdkFlags.loggingEnabled is set, under
 * one tag.
 */
package app.analytics;

import android.util.Log;

public class Logger
{
    static void error( String message )
    {
        Log.e( "IoSdk", message );
    }

    static void debug( String message )
    {
        if( SdkFlags.loggingEnabled )
        {
            Log.v( "IoSdk", message );
        }
    }
}
