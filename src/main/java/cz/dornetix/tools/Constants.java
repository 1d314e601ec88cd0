package cz.dornetix.tools;

/**
 * Connection-type codes compared numerically. Wi-Fi's 128 exceeds every cellular code, so a check
 * for at least 3G also accepts Wi-Fi.
 */
public interface Constants {
    public static final int CONNECTION_TYPE_2G = 2;
    public static final int CONNECTION_TYPE_3G = 3;
    public static final int CONNECTION_TYPE_4G = 4;
    public static final int CONNECTION_TYPE_5G = 5;
    public static final int CONNECTION_TYPE_NONE = 0;
    public static final int CONNECTION_TYPE_UNKNOWN = -1;
    public static final int CONNECTION_TYPE_WIFI = 128;
}
