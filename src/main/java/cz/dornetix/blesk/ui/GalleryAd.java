/*
 * Hosts one AdMobView banner filling the frame, built in every constructor with sizes chosen to
 * fit the screen. The lifecycle and reload methods pass straight to the current banner, and resize
 * replaces it with one built for the screen size at that moment.
 */
package cz.dornetix.blesk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;

import cz.dornetix.ads.AdMobView;
import cz.dornetix.blesk.AdTargeting;
import cz.dornetix.blesk.Constants;
import cz.dornetix.blesk.R;
import cz.dornetix.blesk.util.AdMobViewEventListener;
import cz.dornetix.tools.Tools;

import java.util.ArrayList;
import java.util.List;

public class GalleryAd extends FrameLayout implements Constants {

    private AdMobView adMobView;

    public GalleryAd(Context context) {
        super(context);
        init();
    }

    /**
     * Three sizes are always offered; the two larger ones only when the screen in dp is strictly
     * larger in both width and height. Example: on a 411 by 731 dp screen, a size 480 dp wide is
     * left out because 411 is not above 480.
     */
    private AdSize[] computeAdSizes() {
        List<AdSize> sizes = new ArrayList<>();
        sizes.add(AD_SIZE_300x250);
        sizes.add(AD_SIZE_300x300);
        sizes.add(AD_SIZE_336x280);

        int screenWidth = Tools.getScreenWidthDp(getContext());
        int screenHeight = Tools.getScreenHeightDp(getContext());

        if (screenWidth > AD_SIZE_480x300.getWidth() && screenHeight > AD_SIZE_480x300.getHeight()) {
            sizes.add(AD_SIZE_480x300);
        }

        if (screenWidth > AD_SIZE_300x600.getWidth() && screenHeight > AD_SIZE_300x600.getHeight()) {
            sizes.add(AD_SIZE_300x600);
        }

        AdSize[] result = new AdSize[sizes.size()];
        for (int i = 0; i < sizes.size(); i++) {
            result[i] = sizes.get(i);
        }
        return result;
    }

    private void createAdBanner() {
        adMobView = new AdMobView.Builder(getContext())
                .setAdUnitId("YOUR_GALLERY_AD_UNIT_ID")
                .setAdSizes(computeAdSizes())
                .setInitialLoad(true)
                .setCustomParams(AdTargeting.buildTargeting("YOUR_GALLERY_AD_UNIT_ID"))
                .setEventListener(new AdMobViewEventListener())
                .build();

        // Added before its layout params are read: addView gives it default params, which are then
        // widened to fill the frame.
        addView(adMobView);

        adMobView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        adMobView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
    }

    private void init() {
        setBackgroundResource(R.color.activity_gallery_bg);
        createAdBanner();
    }

    public boolean isLoaded() {
        return adMobView.isLoaded();
    }

    public void onDestroy() {
        adMobView.onDestroy();
    }

    public void onPause() {
        adMobView.onPause();
    }

    public void onResume() {
        adMobView.onResume();
    }

    public void requestReload() {
        adMobView.requestReload();
    }

    /**
     * Clears the banner's state and then loads it again.
     */
    public void reset() {
        adMobView.reset();
        adMobView.reload();
    }

    public void resize() {
        // The replacement is built with freshly computed sizes and added first, so adMobView
        // already points at it when the old banner is removed and destroyed.
        AdMobView oldView = adMobView;

        createAdBanner();

        removeView(oldView);
        oldView.onDestroy();
    }

    public GalleryAd(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GalleryAd(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

}
