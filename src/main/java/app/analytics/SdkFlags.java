/*
 * Global switches: networkEnabled gates timer requests, loggingEnabled request logging.
 */
package app.analytics;

public class SdkFlags {
    public static volatile boolean networkEnabled;
    public static boolean loggingEnabled;
}
