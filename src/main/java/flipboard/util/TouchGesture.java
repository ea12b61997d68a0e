/*
 * Decides, from a down event and each later event, whether a gesture counts as a swipe back. Once
 * it does, finished stays true and every later call returns true without measuring again.
 */
package flipboard.util;

import android.content.res.Resources;
import android.view.MotionEvent;

/**
 * One touch gesture, from its down event on. It tells the activity when the gesture is a swipe
 * back: to the right, mostly level, over at least 80 dp. While pages flip sideways such a swipe
 * would flip a page, so then it must start at the left edge.
 */
public final class TouchGesture {
    /** Set once the gesture has been acted on; its remaining events are consumed. */
    public boolean finished;
    private final float startX;
    private final float startY;
    private final boolean flipEnabled;
    private final boolean backGestureEnabled;
    private final float density;

    public TouchGesture(MotionEvent down, boolean flipEnabled, boolean backGestureEnabled) {
        this.startX = down.getRawX();
        this.startY = down.getRawY();
        this.flipEnabled = flipEnabled;
        this.backGestureEnabled = backGestureEnabled;
        // Uses the system display density, so the 80 and 24 below are in dp.
        this.density = Resources.getSystem().getDisplayMetrics().density;
    }

    public boolean isBackGesture(MotionEvent event) {
        if (backGestureEnabled && !finished) {
            float dx = event.getRawX() - startX;
            float dy = Math.abs(event.getRawY() - startY);
            // With a density of 2, a swipe needs more than 160 px to the right and less vertical
            // drift than half that distance; with flipping on, it must also start under 48 px from
            // the left edge. For example, dx 200 allows dy up to 99.
            if (dx > 80 * density && dy < dx / 2 && (!flipEnabled || startX < 24 * density)) {
                finished = true;
            }
        }
        // Returns finished even when back gestures are off, so a gesture already marked finished
        // still reads true.
        return finished;
    }
}
