/*
 * Stand-in for the Gemius audience SDK, which no registry here serves. It accepts the settings
 * and the events and keeps the events in memory; it sends nothing. The SDK settings.
 */
package com.gemius.sdk;

public final class Config {
    private static String appName;
    private static String appVersion;
    private static boolean loggingEnabled;

    private Config() {
    }

    public static void setAppInfo(String name, String version) {
        appName = name;
        appVersion = version;
    }

    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    public static String getAppName() {
        return appName;
    }
}
