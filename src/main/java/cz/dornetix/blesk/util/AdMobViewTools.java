/*
 * Builds native ad views for a list. Each one inflates a card layout, applies fonts, and measures
 * it at the fixed screen width before it is attached, so child sizes can be fixed in layout
 * params. The image panel height is set from its measured width at a 280:170 ratio, the card width
 * is pinned to its measured width, and the category label takes the given color. The prepared
 * layout then goes to a NativeAdMobView builder with the ids of the views it fills and the
 * targeting params for the ad unit. The large variant also registers an image container and a
 * media view.
 */
package cz.dornetix.blesk.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import cz.dornetix.ads.NativeAdMobView;
import cz.dornetix.blesk.AdTargeting;
import cz.dornetix.blesk.R;
import cz.dornetix.blesk.tools.Tools;

public class AdMobViewTools {

    public static NativeAdMobView createLargeNativeAdMobView(String adUnitId, int categoryColor, ViewGroup parent, Context context) {
        View adLayoutView = LayoutInflater.from(context).inflate(R.layout.cell_native_ad_large, parent, false);
        cz.dornetix.blesk.tools.Tools.applyFonts(adLayoutView);
        int width = cz.dornetix.tools.Tools.getFixedScreenWidth(context);
        // Measuring with an exact width and an unspecified height gives the children real measured
        // widths now, before any layout pass. The size lines below depend on these widths.
        adLayoutView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);

        View imagePanel = adLayoutView.findViewById(R.id.image_panel);
        int widthMeasure = imagePanel.getMeasuredWidth();
        // Integer math multiplies before dividing: a 560 px wide panel gets 560 * 170 / 280 = 340
        // px of height.
        imagePanel.getLayoutParams().height = widthMeasure * 170 / 280;

        CardView cardView = adLayoutView.findViewById(R.id.card_view);
        // Fixes the card to the width measured from the screen width, so later layout passes keep
        // that width.
        cardView.getLayoutParams().width = cardView.getMeasuredWidth();

        TextView categoryView = adLayoutView.findViewById(R.id.category);
        categoryView.setTextColor(categoryColor);

        return new NativeAdMobView.Builder(context)
                .setAdUnitId(adUnitId)
                .setLayoutView(adLayoutView)
                .setTitleViewId(R.id.title)
                .setImageViewId(R.id.image)
                .setImageContainerId(R.id.image_panel)
                .setMediaViewId(R.id.media_view)
                .setCustomParams(AdTargeting.buildTargeting(adUnitId))
                .build();
    }

    public static NativeAdMobView createNativeAdMobView(String adUnitId, int categoryColor, ViewGroup parent, Context context) {
        View adLayoutView = LayoutInflater.from(context).inflate(R.layout.cell_native_ad, parent, false);
        cz.dornetix.blesk.tools.Tools.applyFonts(adLayoutView);
        int width = cz.dornetix.tools.Tools.getFixedScreenWidth(context);
        adLayoutView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);

        View imagePanel = adLayoutView.findViewById(R.id.image_panel);
        int widthMeasure = imagePanel.getMeasuredWidth();
        imagePanel.getLayoutParams().height = widthMeasure * 170 / 280;

        CardView cardView = adLayoutView.findViewById(R.id.card_view);
        cardView.getLayoutParams().width = cardView.getMeasuredWidth();

        TextView categoryView = adLayoutView.findViewById(R.id.category);
        categoryView.setTextColor(categoryColor);

        // Unlike the large variant, this builder gets no image container or media view id.
        return new NativeAdMobView.Builder(context)
                            .setAdUnitId(adUnitId)
                            .setLayoutView(adLayoutView)
                            .setTitleViewId(R.id.title)
                            .setImageViewId(R.id.image)
                            .setCustomParams(AdTargeting.buildTargeting(adUnitId))
                            .build();
    }

    /**
     * Recolors the category label of an existing ad view. It does nothing when the view or its
     * label is absent, so it can be called on layouts without a category field.
     */
    public static void setCategoryColor(NativeAdMobView adView, int color) {
        if (adView != null) {
            TextView categoryView = (TextView) adView.getLayoutView().findViewById(R.id.category);
            if (categoryView != null) {
                categoryView.setTextColor(color);
            }
        }
    }
}
