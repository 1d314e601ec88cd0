/*
 * Forwards ad lifecycle callbacks from an AdMobView to the analytics log as named events, and
 * every event carries the ad unit id in a Bundle. A load failure logs "ad_error" with the error
 * code, message and domain. A successful load logs "ad_load" and a visible impression logs
 * "ad_visible_impression", and both add a width-by-height size string when a size is known. Load
 * requests are ignored.
 */
package cz.dornetix.blesk.util;

import android.os.Bundle;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;

import cz.dornetix.ads.AdMobView;
import cz.dornetix.blesk.tools.Analytics;

public class AdMobViewEventListener implements AdMobView.EventListener {

    @Override
    public void onAdFailedToLoad(String unitId, LoadAdError error) {
        Bundle p = new Bundle();
        p.putString("ad_id", unitId);
        // The numeric error code is stored as text, so every parameter in this bundle is a string.
        p.putString("error_code", Integer.toString(error.getCode()));
        p.putString("error_message", error.getMessage());
        p.putString("error_domain", error.getDomain());
        Analytics.logEvent("ad_error", p);
    }

    @Override
    public void onAdLoadRequested(String unitId) {
        //not used
    }

    @Override
    public void onAdLoaded(String unitId, AdSize adSize) {
        Bundle p = new Bundle();
        p.putString("ad_id", unitId);
        if (adSize != null) {
            // For example, a 320 by 50 ad gives "320x50". When the size is null the key is left
            // out instead of being logged empty.
            p.putString("ad_size", adSize.getWidth() + "x" + adSize.getHeight());
        }
        Analytics.logEvent("ad_load", p);
    }

    @Override
    public void onAdImpression(String unitId, AdSize adSize) {
        Bundle p = new Bundle();
        p.putString("ad_id", unitId);
        if (adSize != null) {
            p.putString("ad_size", adSize.getWidth() + "x" + adSize.getHeight());
        }
        Analytics.logEvent("ad_visible_impression", p);
    }
}
