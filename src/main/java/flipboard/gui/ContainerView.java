/*
 * Abstract ViewGroup base that measures all children with its own specs, answers a nesting level
 * by asking the nearest ContainerView ancestor, and reports hardware acceleration only on
 * Honeycomb or later.
 */
package flipboard.gui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import flipboard.activities.FlipboardActivity;

public abstract class ContainerView extends ViewGroup {
    public ContainerView(Context context) {
        super(context);
    }

    public ContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Measures every child with this view's own measure specs before measuring itself.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();
        // Children are measured last to first, each with this view's specs unchanged, so every
        // child gets the same constraints as the container itself.
        while (--count >= 0) {
            final View child = getChildAt(count);
            child.measure(widthMeasureSpec, heightMeasureSpec);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /** asks the nearest ContainerView ancestor for the nesting level; 0 when there is none **/
    public int getNestingLevel(View v) {
        View parent = this;
        while (true) {
            ViewParent p = parent.getParent();
            if (p instanceof ContainerView) {
                // The ancestor is handed the view on the path just below it, not this view, so it
                // answers for that branch; non-ContainerView parents in between are skipped.
                return ((ContainerView) p).getNestingLevel(parent);
            } else if (p instanceof View) {
                parent = (View) p;
                continue;
            }
            return 0;
        }
    }

    public static boolean isActivityReady(View v) {
        Context ctx = v.getContext();
        if (ctx instanceof  FlipboardActivity) {
            return ((FlipboardActivity) ctx).isInForeground();
        }
        // Contexts that are not a FlipboardActivity always count as ready.
        return true;
    }

    @Override
    public boolean isHardwareAccelerated() {
        return Build.VERSION.SDK_INT>= Build.VERSION_CODES.HONEYCOMB && super.isHardwareAccelerated();
    }
}
