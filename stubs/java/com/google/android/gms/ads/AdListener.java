/*
 * Stand-in for the Google Mobile Ads SDK, of which no version with the nativead package is served
 * here. Requests never fill: every load ends in a no-fill failure, as an ad service without ads
 * would answer. What a caller hears of a load.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdImpression() {
    }
}
