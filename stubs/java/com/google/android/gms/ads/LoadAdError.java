/*
 * Stand-in for the Google Mobile Ads SDK, of which no version with the nativead package is served
 * here. Requests never fill: every load ends in a no-fill failure, as an ad service without ads
 * would answer. Why a load failed.
 */
package com.google.android.gms.ads;

public final class LoadAdError {
    /** The error code of a request that no ad filled. */
    public static final int ERROR_CODE_NO_FILL = 3;
    private final int code;
    private final String message;
    private final String domain;

    public LoadAdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    public static LoadAdError noFill() {
        return new LoadAdError(ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads");
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDomain() {
        return domain;
    }
}
