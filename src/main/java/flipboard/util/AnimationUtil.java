/*
 * Static helpers that convert view sizes, scale views, toggle their activated state, check whether
 * an intent can be started and give the memory cost of a bitmap's pixels.
 */
package flipboard.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

/**
 * Small helpers for views, their animations and starting screens.
 */
public final class AnimationUtil {
    private AnimationUtil() {
    }

    public static int dpToPx(int dp, Context context) {
        // Multiplies by the screen density and rounds to the nearest pixel, so 3 dp at density 1.5
        // gives 4.5, which becomes 5 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** Scales view from one size to another around its centre, over durationMs (0: at once). */
    public static void animateScale(View view, float from, float to, int durationMs) {
        // Stops any running scale animation first, so it cannot overwrite the starting scale set
        // next.
        view.animate().cancel();
        view.setScaleX(from);
        view.setScaleY(from);
        // A zero or negative duration jumps straight to the target scale without animating.
        if (durationMs <= 0) {
            view.setScaleX(to);
            view.setScaleY(to);
        } else {
            view.animate().scaleX(to).scaleY(to).setDuration(durationMs).start();
        }
    }

    /**
     * Marks a screen's views active while their activity is in front (the activated state reaches
     * every child); tiles flip only then.
     */
    public static void setActive(View view, boolean active) {
        // A null view is ignored, so callers may pass a view that is not yet inflated.
        if (view != null) {
            view.setActivated(active);
        }
    }

    /** True when some activity can handle intent. */
    public static boolean canStart(Activity activity, Intent intent) {
        // resolveActivity returns null when no installed activity matches the intent.
        return intent.resolveActivity(activity.getPackageManager()) != null;
    }

    public static int bytesPerPixel(Bitmap.Config config) {
        // ALPHA_8 takes 1 byte per pixel, RGB_565 and ARGB_4444 take 2, and RGBA_F16 takes 8.
        if (config == Bitmap.Config.ALPHA_8) {
            return 1;
        } else if (config == Bitmap.Config.RGB_565 || config == Bitmap.Config.ARGB_4444) {
            return 2;
        } else if (config == Bitmap.Config.RGBA_F16) {
            return 8;
        }
        // Every other config, ARGB_8888 included, is counted as 4 bytes per pixel.
        return 4;
    }
}
