/*
 * Circular progress ring with an optional percent label. Progress is kept in hundredths of a
 * percent, 0 to 10000 for a full circle, so animation frames move the arc smoothly while the label
 * shows whole percents. init must be called before the first draw, because it creates the paint
 * and the drawing rect and fixes the view size.
 */
package cz.dornetix.blesk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cz.dornetix.blesk.R;

public class CirclePercentProgressbar extends View {

  private int bgColor;
  private int progress;
  private int progressColor;
  private Paint progressPaint;
  private RectF progressRect;
  private TextView progressText;

  public CirclePercentProgressbar(Context context) {
    super(context);
  }

  public CirclePercentProgressbar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CirclePercentProgressbar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  private void updateProgress(int progressVal) {
    progress = progressVal;
    if(progressText != null) {
      // Integer division drops the hundredths: 4550 shows 45.
      progressText.setText(progressText.getResources().getString(R.string.percent_value, progressVal/100));
    }
    invalidate();
  }

  public int getProgress() {
    return progress;
  }

  public void init(TextView tv, int size) {
    progressText = tv;
    getLayoutParams().width = size;
    getLayoutParams().height = size;
    float stroke = getResources().getDimension(R.dimen.circle_percent_progress_stroke);
    progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    progressPaint.setStrokeWidth(stroke);
    progressPaint.setStyle(Paint.Style.STROKE);

    bgColor = ContextCompat.getColor(getContext(), R.color.circle_percent_progress_bg);
    progressColor = ContextCompat.getColor(getContext(), R.color.circle_percent_progress_fill);

    // The rect is inset by the stroke width on each side so the stroke, which straddles the arc,
    // stays inside the view.
    progressRect = new RectF(stroke, stroke, size-stroke, size-stroke); //left(x), top(y), right, bottom
  }

  @Override
  public void onDraw(Canvas c) {
    progressPaint.setColor(bgColor);
    // Both arcs start at -90 degrees, the top. The background ring is drawn full, then the filled
    // arc is drawn over it clockwise.
    c.drawArc(progressRect, -90, 360, false, progressPaint);
    // 4500 hundredths gives 4500*360/10000 = 162 degrees.
    float angle = progress*360/10000f;

    progressPaint.setColor(progressColor);
    c.drawArc(progressRect, -90, angle, false, progressPaint);
  }

  public void setProgress(int progress, boolean animated) {
    if(animated) {
      // The percent is scaled by 100, so 45 becomes 4500; the animation starts from the value
      // shown now.
      this.startAnimation(new ProgressAnimation(this, progress*100));
    } else {
      updateProgress(progress*100);
    }
  }

  public static class ProgressAnimation extends Animation {
    private CirclePercentProgressbar progressBar;
    private int endValue;
    private int startValue;

    public ProgressAnimation(CirclePercentProgressbar progressBar, int toProgress) {
      this.progressBar = progressBar;
      startValue = progressBar.getProgress();
      endValue = toProgress;
      setDuration(500);
      setInterpolator(new LinearInterpolator());
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
      super.applyTransformation(interpolatedTime, t);
      // With the linear interpolator set in the constructor this equals interpolatedTime, so
      // halfway from 0 to 4500 draws 2250.
      float value = getInterpolator().getInterpolation(interpolatedTime);
      progressBar.updateProgress((int) (startValue + (endValue - startValue) * value));
    }
  }
}
