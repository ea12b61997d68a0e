/*
 * Sets a Scalable's scale to a target value. With a duration of zero or less it sets the scale at
 * once; otherwise a ValueAnimator runs and calls this listener on each frame, which writes the
 * animated value to the target.
 */
package flipboard.util;

import android.animation.ValueAnimator;

/**
 * Animates a target from its current scale to a new one; it starts when created. A duration of
 * 0 sets the scale at once. Main thread only.
 */
public final class TileAnimator implements ValueAnimator.AnimatorUpdateListener {
    final Scalable target;

    public TileAnimator(Scalable target, float scale, int durationMs) {
        this.target = target;
        if (durationMs <= 0) {
            target.setScale(scale);
            return;
        }
        // The start value is read once, here, so the animation always begins from the scale the
        // target had when this object was built.
        ValueAnimator animator = ValueAnimator.ofFloat(target.getScale(), scale);
        animator.setDuration(durationMs);
        animator.addUpdateListener(this);
        animator.start();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The animator was built with ofFloat, so the animated value is always a Float.
        target.setScale((Float) animation.getAnimatedValue());
    }
}
