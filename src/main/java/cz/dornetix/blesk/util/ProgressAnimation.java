/*
 * Animates a ProgressBar linearly over one second, from its progress at construction time to a
 * target value. On each frame it writes the interpolated value into the bar.
 */
package cz.dornetix.blesk.util;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

public class ProgressAnimation extends Animation {
    private ProgressBar progressBar;
    private int startValue;
    private int endValue;

    public ProgressAnimation(ProgressBar progressBar, int endValue) {
        this.progressBar = progressBar;
        // The start value is captured here, so any progress set after construction and before the
        // animation starts is overwritten.
        this.startValue = progressBar.getProgress();
        this.endValue = endValue;
        setDuration(1000);
        setInterpolator(new LinearInterpolator());
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation transformation) {
        super.applyTransformation(interpolatedTime, transformation);
        float normalizedTime = getInterpolator().getInterpolation(interpolatedTime);
        // For example, going from 20 to 80 at half time gives 20 + 60 * 0.5 = 50. The int cast
        // truncates toward zero.
        int progress = (int) ((float) startValue + (float) (endValue - startValue) * normalizedTime);
        progressBar.setProgress(progress);
    }
}
