/*
 * Card that joins with neighbours into one visual group: setCardStyle sets margins, corner radius
 * and content padding so top, middle and bottom cards read as one block, or a normal card stands
 * alone. setBaseMargin and setCornerRadius only store values, so they must be called before
 * setCardStyle reads them.
 */
package cz.dornetix.blesk.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;

import androidx.cardview.widget.CardView;

public class GroupedCardView extends CardView {

    public static final int STYLE_NORMAL = 0;
    public static final int STYLE_TOP = 1;
    public static final int STYLE_MID = 2;
    public static final int STYLE_BOTTOM = 3;

    /**
     * 4 dp in pixels from the system density, e.g. 8 px at density 2.
     */
    private static final int SHADOW_SIZE  = (int) (4 * Resources.getSystem().getDisplayMetrics().density);

    /**
     * -1 matches no style, so the first setCardStyle call always applies; repeated calls with the
     * same style return early.
     */
    private int cardStyle = -1;
    private int baseMargin = 0;
    private float cornerRadius = 0;

    private static final int SPACING = 0;

    public GroupedCardView(Context context) {
        super(context);
    }

    public void setBaseMargin(int margin) {
        baseMargin = margin;
    }

    public void setCardStyle(int _cardStyle) {
        if (_cardStyle == cardStyle) return;

        cardStyle = _cardStyle;
        // Needs a parent view and MarginLayoutParams; only a normal card reserves bottom padding
        // in its parent for the shadow.
        View layoutParent = (View)getParent();
        layoutParent.setPadding(0,0,0,_cardStyle == STYLE_NORMAL ? SHADOW_SIZE:0);

        MarginLayoutParams params = (MarginLayoutParams) getLayoutParams();

        if (_cardStyle == STYLE_NORMAL) {
            params.topMargin = baseMargin;
            // Example: baseMargin 16 and SHADOW_SIZE 8 give a bottom margin of 8, and the parent's
            // 8 px padding makes up the rest.
            params.bottomMargin = baseMargin - SHADOW_SIZE;
            setRadius(cornerRadius);
            setContentPadding(0,0,0,0);
        } else if (_cardStyle == STYLE_TOP) {
            params.topMargin = baseMargin;
            // With SPACING 0 and radius 12, the margin is -12, and 12 px of content padding keeps
            // content out of the overlapped strip.
            params.bottomMargin = -(int) (SPACING + cornerRadius);
            setRadius(cornerRadius);
            setContentPadding(0, 0, 0, (int) cornerRadius);
        } else if (_cardStyle == STYLE_MID) {
            params.topMargin = 0;
            params.bottomMargin = 0;
            setRadius(0);
            setContentPadding(0,0,0,0);
        } else if (_cardStyle == STYLE_BOTTOM) {
            params.topMargin = -(int) (SPACING + cornerRadius);
            params.bottomMargin = baseMargin;
            setRadius(cornerRadius);
            setContentPadding(0,(int) cornerRadius, 0,0);
        }
    }

    public void setCornerRadius(float radius) {
        cornerRadius = radius;
    }

    public GroupedCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GroupedCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
