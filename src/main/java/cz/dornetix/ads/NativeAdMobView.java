/*
 * Shows one Google Mobile Ads native ad inside a layout that the caller supplies. The Builder
 * checks the required settings. The constructor then adds the layout, finds the NativeAdView
 * inside it, and looks up the optional title, image, media and image-container views by id. Each
 * reload sends a new AdLoader request that carries the custom targeting pairs. On success the ad
 * goes to setNativeAd, which fills the views and binds the ad; on failure the ad is cleared.
 * onDestroy releases the view and the current ad.
 */
package cz.dornetix.ads;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import cz.dornetix.tools.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NativeAdMobView extends FrameLayout {

    /**
     * The ad unit and the targeting map are fixed at build time. The map is the caller's own
     * object and is read on every reload, so later changes to it show up in later requests.
     */
    private final String adUnitId;
    private final ImageView imageView;
    private final View layoutView;
    private final Map<String, String> customParams;
    private final MediaView mediaView;
    private final NativeAdView adView;
    private final TextView titleView;
    private final View imageContainer;
    /**
     * The current ad, owned here: it is destroyed when replaced and again in onDestroy.
     */
    private NativeAd nativeAd = null;

    public NativeAdMobView(Builder builder) {
        super(builder.context);
        adUnitId = builder.adUnitId;
        customParams = builder.customParams;
        final NativeAdView nativeAdView;

        View lyt;
        if (builder.layoutView != null) {
            lyt = builder.layoutView;
        } else {
            LayoutInflater inflater = LayoutInflater.from(builder.context);
            // Inflated against this view so it gets fitting layout params, but not attached here;
            // it is added just below.
            lyt = inflater.inflate(builder.layoutId, this, false);
        }

        // A supplied layoutView that already has a parent stays where it is, because a view can
        // have only one parent.
        if (lyt.getParent() == null) {
            addView(lyt);
        }

        if (lyt instanceof NativeAdView) {
            nativeAdView = (NativeAdView) lyt;
        } else if (lyt instanceof ViewGroup) {
            // Takes the first NativeAdView that the lookup returns.
            ArrayList<NativeAdView> tmpList = Tools.getViewsByType((ViewGroup) lyt, NativeAdView.class);
            nativeAdView = tmpList.size() > 0 ? tmpList.get(0) : null;
        } else {
            nativeAdView = null;
        }

        if (nativeAdView == null) {
            // Throws, so construction stops here, and adView is never null after this point.
            builder.failError("NativeAdMobView: NativeAdView is null!");
        }

        layoutView = lyt;
        // Each of these lookups may give null. setNativeAd checks the title, image and container
        // views before it uses them.
        titleView = layoutView.findViewById(builder.titleId);
        imageView = layoutView.findViewById(builder.imageId);
        mediaView = layoutView.findViewById(builder.mediaId);
        imageContainer = layoutView.findViewById(builder.imageContainerId);

        if (mediaView != null) {
            mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
            // The media view is registered once here and again for every bound ad.
            nativeAdView.setMediaView(mediaView);
        }

        adView = nativeAdView;
    }

    /**
     * Receives null when loading fails; in that case the stored ad is cleared and the views are
     * left as they were. The ad it replaces is destroyed either way.
     */
    private void setNativeAd(NativeAd nativeAd) {
        if (this.nativeAd != null) {
            this.nativeAd.destroy();
        }
        this.nativeAd = nativeAd;
        if (nativeAd != null) {
            if (titleView != null) {
                titleView.setText(nativeAd.getHeadline());
            }
            Drawable drawable = null;
            List<NativeAd.Image> images = nativeAd.getImages();
            // Only the first image is used. With no images the drawable stays null, and the image
            // view is cleared.
            if (images.size() > 0) {
                drawable = images.get(0).getDrawable();
            }
            if (imageContainer != null && drawable != null) {
                // Sizes the container to the image's aspect ratio at its current width. For
                // example, width 600 and a 1200x800 image give 600*800/1200 = 400. This is skipped
                // before the container has been measured (width 0) or when the image has no
                // height.
                int w = imageContainer.getMeasuredWidth();
                if (w > 0 && drawable.getIntrinsicHeight() > 0) {
                    ViewGroup.LayoutParams params = imageContainer.getLayoutParams();
                    params.height = w * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
                }
            }
            if (imageView != null) {
                imageView.setImageDrawable(drawable);
            }
            // The asset views are registered before the ad, so their clicks and impressions count.
            adView.setImageView(imageView);
            adView.setHeadlineView(titleView);
            adView.setMediaView(mediaView);
            adView.setNativeAd(nativeAd);
        }
    }

    public ImageView getImageView() {
        return imageView;
    }

    public View getLayoutView() {
        return layoutView;
    }

    public MediaView getMediaView() {
        return mediaView;
    }

    public TextView getTitleView() {
        return titleView;
    }

    /**
     * Destroys the NativeAdView and the current ad. The field is then cleared, so a later load
     * does not destroy the same ad a second time.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        adView.destroy();
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        nativeAd = null;
    }

    /**
     * Each call builds a fresh loader, and its result arrives later through the callbacks.
     * Overlapping calls each replace the ad when they complete. Video starts muted, and the
     * AdChoices mark sits at the bottom right.
     */
    public void reload() {
        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();
        NativeAdOptions nativeOptions = new NativeAdOptions.Builder()
                .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_BOTTOM_RIGHT)
                .setVideoOptions(videoOptions)
                .build();
        AdLoader adLoader = new AdLoader.Builder(getContext(), adUnitId)
                .forNativeAd(ad -> setNativeAd(ad))
                .withNativeAdOptions(nativeOptions)
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        setNativeAd(null);
                    }
                })
                .build();
        AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
        if (customParams != null) {
            // Each map entry becomes one custom targeting key/value pair on the request. A null
            // map adds none.
            for (Map.Entry<String, String> entry : customParams.entrySet()) {
                builder.addCustomTargeting(entry.getKey(), entry.getValue());
            }
        }
        AdManagerAdRequest adRequest = builder.build();
        adLoader.loadAd(adRequest);
    }

    public static class Builder {
        private final Context context;
        private String adUnitId;
        private Map<String, String> customParams;
        private int layoutId;
        private View layoutView;
        private int imageId;
        private int imageContainerId;
        private int mediaId;
        private int titleId;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Every builder error is thrown as a NullPointerException carrying the message.
         */
        private void failError(String message) {
            throw new NullPointerException(message);
        }

        /**
         * Requires a context, a layout (a view or a resource id), an image or media view id, and a
         * non-empty ad unit id. The title and image container ids are optional.
         */
        public NativeAdMobView build() {
            if (context == null) {
                failError("NativeAdMobView.Builder error: context not defined!");
            }
            if (layoutView == null && layoutId == 0) {
                failError("NativeAdMobView.Builder error: layout not defined!");
            }
            if (imageId == 0 && mediaId == 0) {
                failError("NativeAdMobView.Builder error: image id and media id not defined!");
            }
            if (TextUtils.isEmpty(adUnitId)) {
                failError("NativeAdMobView.Builder error: ad unit id not defined!");
            }
            return new NativeAdMobView(this);
        }

        public Builder setAdUnitId(String adUnitId) {
            this.adUnitId = adUnitId;
            return this;
        }

        public Builder setCustomParams(Map<String, String> customParams) {
            this.customParams = customParams;
            return this;
        }

        public Builder setImageContainerId(int imageContainerId) {
            this.imageContainerId = imageContainerId;
            return this;
        }

        public Builder setImageViewId(int imageId) {
            this.imageId = imageId;
            return this;
        }

        public Builder setLayoutId(int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        /**
         * Takes precedence over setLayoutId when both are set.
         */
        public Builder setLayoutView(View layoutView) {
            this.layoutView = layoutView;
            return this;
        }

        public Builder setMediaViewId(int mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public Builder setTitleViewId(int titleId) {
            this.titleId = titleId;
            return this;
        }
    }
}
