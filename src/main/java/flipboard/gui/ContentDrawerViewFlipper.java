/*
 * Stack of drawer pages held as the flipper's children, with the last child on top. goBack slides
 * the top page out to the right while the one below comes in from the left, then removes the top
 * page.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

/**
 * The stack of drawer pages: pages are pushed by ContentDrawerView and popped by goBack.
 */
public class ContentDrawerViewFlipper extends ViewFlipper {
    public ContentDrawerViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The page shown. */
    public final ContentDrawerView getCurrentPage() {
        return (ContentDrawerView) getCurrentView();
    }

    /** Shows the page below the top one and drops the top one; false on the first page. */
    public final boolean goBack() {
        int top = getChildCount() - 1;
        // With one page or none, top is 0 or -1, and nothing changes.
        if (top < 1) {
            return false;
        }
        setInAnimation(slide(-1f, 0f));
        setOutAnimation(slide(0f, 1f));
        showPrevious();
        removeViewAt(top);
        return true;
    }

    private static Animation slide(float from, float to) {
        // Horizontal slide in fractions of the parent width: -1 is one width to the left and 1 is
        // one to the right.
        Animation a = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, from, Animation.RELATIVE_TO_PARENT, to,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
        a.setDuration(350);
        return a;
    }
}
