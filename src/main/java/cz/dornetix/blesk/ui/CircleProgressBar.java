/*
 * Indeterminate spinner tinted with the app's circle_progress color; all three constructors run
 * init after the superclass setup.
 */
package cz.dornetix.blesk.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import cz.dornetix.blesk.R;

public class CircleProgressBar extends ProgressBar{

    public CircleProgressBar(Context context) {
        super(context);
        init();
    }

    private void init() {
        setIndeterminate(true);
        int oColor = ContextCompat.getColor(getContext(),R.color.circle_progress);
        // SRC_ATOP paints the color only over pixels the drawable already draws, so the spinner
        // keeps its shape but takes the color.
        getIndeterminateDrawable().setColorFilter(oColor, PorterDuff.Mode.SRC_ATOP);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

}
