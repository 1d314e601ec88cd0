/*
 * Stand-in for the Google Mobile Ads SDK, of which no version with the nativead package is served
 * here. Requests never fill: every load ends in a no-fill failure, as an ad service without ads
 * would answer. A banner size in dp.
 */
package com.google.android.gms.ads;

public final class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
