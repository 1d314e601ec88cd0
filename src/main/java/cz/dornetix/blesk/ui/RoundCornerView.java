/*
 * Draws a concave rounded corner: the whole view is filled with the dark app-bar colour, then a
 * quarter circle is cut out of it, so only the corner outside the arc stays dark. The tag read
 * once in init decides which side the corner faces, and a tag set afterwards has no effect. onDraw
 * repaints both layers on every pass.
 */
package cz.dornetix.blesk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import cz.dornetix.blesk.R;

public class RoundCornerView extends View {

    private Paint paint;
    private Xfermode mode;
    private boolean isLeft;

    public RoundCornerView(Context context) {
        super(context);
        init();
    }

    public RoundCornerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundCornerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.appbar_bg_dark));
        paint.setStyle(Paint.Style.FILL);
        // A software layer gives the view its own bitmap, so the SRC_OUT circle clears pixels of
        // this view only, not of what lies behind it.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT);
        // The tag "l" selects the left corner; any other tag, or none, selects the right.
        isLeft = "l".equals(getTag());
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setXfermode(null);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.appbar_bg_dark));
        canvas.drawPaint(paint);
        // SRC_OUT over the opaque fill leaves pixels transparent where the circle lands, which
        // removes the area inside the arc.
        paint.setXfermode(mode);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.appbar_bg));
        if (isLeft) {
            // The radius is the width and the centre is the bottom-right corner, so for a 20 by 20
            // view the dark area left is the top-left corner. The right variant centres on the
            // bottom-left instead.
            canvas.drawCircle(getWidth(), getHeight(), getWidth(), paint);
        } else {
            canvas.drawCircle(0, getHeight(), getWidth(), paint);
        }
    }
}
