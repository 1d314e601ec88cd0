/*
 * Stacks a placeholder view and a Google Ad Manager banner in one frame and shows the placeholder
 * until an ad arrives. reload() builds a request from the custom targeting, tells the
 * EventListener and starts the load; the banner's AdListener then swaps the two views and passes
 * the results on. Two flags carry state between calls: reloadRequested lets requestReload() ask
 * only once until reset() clears it, unless the banner is refreshable, and loaded records that an
 * ad arrived. The owner forwards pause, resume and destroy to the banner.
 */
package cz.dornetix.ads;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import java.util.Map;

/**
 * A Google Ad Manager banner in the app's lists. It shows a placeholder of the given size and
 * colour until an ad loads; create it through Builder, call reload() or requestReload() to ask
 * for an ad, and onDestroy() to release it.
 */
public class AdMobView extends FrameLayout {
    /**
     * Applied as top and bottom padding at the end of the constructor; setMargin() can replace it
     * later.
     */
    private static final int DEFAULT_MARGIN_DP = 10;
    private final String adUnitId;
    private final Map<String, String> customParams;
    private final boolean refreshable;
    private final EventListener eventListener;
    private final AdManagerAdView adView;
    private final View placeholder;
    /**
     * Set only by the AdListener's onAdLoaded and cleared by reset(), so it stays true across
     * later reloads until a reset.
     */
    private boolean loaded = false;
    /**
     * Set by every reload(), including direct calls, and cleared only by reset(); requestReload()
     * reads it to avoid asking twice.
     */
    private boolean reloadRequested = false;

    /**
     * Each callback gets the ad unit id. onAdLoadRequested comes from reload() just before loadAd;
     * the other three come from the banner's AdListener.
     */
    public interface EventListener {
        void onAdLoadRequested(String unitId);

        void onAdLoaded(String unitId, AdSize adSize);

        void onAdImpression(String unitId, AdSize adSize);

        void onAdFailedToLoad(String unitId, LoadAdError error);
    }

    private AdMobView(Builder builder) {
        super(builder.context);
        adUnitId = builder.adUnitId;
        customParams = builder.customParams;
        refreshable = builder.refreshable;
        eventListener = builder.eventListener;

        placeholder = new View(builder.context);
        // A zero colour means none was set and leaves the placeholder without a background; any
        // other value is resolved as a colour resource id.
        if (builder.placeholderColor != 0) {
            placeholder.setBackgroundColor(ContextCompat.getColor(builder.context, builder.placeholderColor));
        }
        // With no size the placeholder fills the frame; otherwise it is centred at the size in
        // pixels, e.g. a 300x250 size at density 2 gives 600x500 px.
        AdSize size = builder.placeholderSize;
        addView(placeholder, size == null ? new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                : new LayoutParams(dp(size.getWidth()), dp(size.getHeight()), Gravity.CENTER));

        adView = new AdManagerAdView(builder.context);
        adView.setAdUnitId(adUnitId);
        // With no sizes given, loadAd runs with whatever sizes the banner already has.
        if (builder.adSizes != null) {
            adView.setAdSizes(builder.adSizes);
        }
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The banner is shown only here, and the placeholder hidden; a load that fails
                // leaves the placeholder showing.
                loaded = true;
                placeholder.setVisibility(GONE);
                adView.setVisibility(VISIBLE);
                if (eventListener != null) eventListener.onAdLoaded(adUnitId, adView.getAdSize());
            }

            @Override
            public void onAdImpression() {
                if (eventListener != null) eventListener.onAdImpression(adUnitId, adView.getAdSize());
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                // Failure changes no state: reloadRequested stays true, so a non-refreshable
                // banner asks again only after reset() or a direct reload().
                if (eventListener != null) eventListener.onAdFailedToLoad(adUnitId, error);
            }
        });
        // The banner starts hidden. It is added after the placeholder, so it draws above it,
        // centred at its own size.
        adView.setVisibility(GONE);
        addView(adView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setMargin(DEFAULT_MARGIN_DP);

        // Runs last, after the listener is attached, so the first load's events reach the
        // EventListener.
        if (builder.initialLoad) {
            requestReload();
        }
    }

    /**
     * Rounds dp times the screen density, e.g. 10 dp at density 2.75 is 27.5, which gives 28 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Asks for a new ad now. */
    public void reload() {
        // Set before the load starts, so a requestReload() made during a load does not start a
        // second one on a non-refreshable banner.
        reloadRequested = true;
        AdManagerAdRequest.Builder request = new AdManagerAdRequest.Builder();
        // Each map entry becomes one custom-targeting key and value; a null map sends none.
        if (customParams != null) {
            for (Map.Entry<String, String> entry : customParams.entrySet()) {
                request.addCustomTargeting(entry.getKey(), entry.getValue());
            }
        }
        if (eventListener != null) eventListener.onAdLoadRequested(adUnitId);
        adView.loadAd(request.build());
    }

    /** Asks for an ad once until reset(); a refreshable banner asks each time. */
    public void requestReload() {
        // First call: the flag is false, so it loads. Later calls load only when refreshable is
        // true.
        if (!reloadRequested || refreshable) {
            reload();
        }
    }

    /** Shows the placeholder again and lets the next requestReload() ask for an ad. */
    public void reset() {
        // Does not stop a load in progress; if that load completes, onAdLoaded sets loaded again
        // and shows the banner.
        reloadRequested = false;
        loaded = false;
        adView.setVisibility(GONE);
        placeholder.setVisibility(VISIBLE);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void onPause() {
        adView.pause();
    }

    public void onResume() {
        adView.resume();
    }

    public void onDestroy() {
        adView.destroy();
    }

    /** The space above and below the banner, in dp. */
    public void setMargin(int margin) {
        // Only top and bottom change; the left and right padding are kept as they are.
        setPadding(getPaddingLeft(), dp(margin), getPaddingRight(), dp(margin));
    }

    public static class Builder {
        private final Context context;
        private String adUnitId;
        private AdSize[] adSizes;
        private AdSize placeholderSize;
        private int placeholderColor;
        private Map<String, String> customParams;
        private boolean refreshable = false;
        private boolean initialLoad = false;
        private EventListener eventListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setAdUnitId(String adUnitId) {
            this.adUnitId = adUnitId;
            return this;
        }

        public Builder setAdSizes(AdSize[] adSizes) {
            this.adSizes = adSizes;
            return this;
        }

        public Builder setPlaceholderSize(AdSize placeholderSize) {
            this.placeholderSize = placeholderSize;
            return this;
        }

        /** @param colorRes a colour resource id */
        public Builder setPlaceHolderColor(int colorRes) {
            this.placeholderColor = colorRes;
            return this;
        }

        public Builder setCustomParams(Map<String, String> customParams) {
            this.customParams = customParams;
            return this;
        }

        public Builder setRefreshable(boolean refreshable) {
            this.refreshable = refreshable;
            return this;
        }

        /** Asks for an ad as soon as the view is built. */
        public Builder setInitialLoad(boolean initialLoad) {
            this.initialLoad = initialLoad;
            return this;
        }

        public Builder setEventListener(EventListener eventListener) {
            this.eventListener = eventListener;
            return this;
        }

        /**
         * Both checks throw NullPointerException: one for a null context, the other for a null or
         * empty ad unit id. All other settings may stay unset.
         */
        public AdMobView build() {
            if (context == null) {
                throw new NullPointerException("AdMobView.Builder error: context not defined!");
            }
            if (TextUtils.isEmpty(adUnitId)) {
                throw new NullPointerException("AdMobView.Builder error: ad unit id not defined!");
            }
            return new AdMobView(this);
        }
    }
}
