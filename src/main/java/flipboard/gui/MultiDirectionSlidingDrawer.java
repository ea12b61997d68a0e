/*
 * The open state lives in expanded, and the content's visibility always follows it. open shows the
 * content and slides it down from one full height above its place. close hides it at once and
 * reports through onClosed. Touches are taken only when they start on the handle, and a release
 * still on the handle toggles the drawer. Measuring and layout stack the content right under the
 * handle and give it the rest of the height.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * A drawer of two children: the handle (the first child) always shows, the content (the second)
 * slides in from the top below it when the drawer opens and is hidden when it closes. A tap on the
 * handle toggles the drawer. Subclasses hear of a finished close through onClosed().
 */
public class MultiDirectionSlidingDrawer extends ViewGroup {
    private View handle;
    private View content;
    private boolean expanded;
    /**
     * Set when a press went down on the handle, so only a press that both starts and ends there
     * toggles.
     */
    private boolean tracking;
    private final Rect frame = new Rect();

    public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        handle = getChildAt(0);
        content = getChildAt(1);
        // The children are read here, so the layout must give the drawer at least two of them. The
        // content starts hidden because expanded is false until open.
        content.setVisibility(expanded ? VISIBLE : GONE);
    }

    public boolean isOpened() {
        return expanded;
    }

    public void open() {
        // A second open while already open returns early, so the slide does not start again.
        if (expanded) {
            return;
        }
        expanded = true;
        content.setVisibility(VISIBLE);
        // Moves from -1 to 0 of the content's own height on y: it starts one full height above its
        // place and comes to rest over 300 ms.
        Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f);
        slide.setDuration(300);
        content.startAnimation(slide);
        requestLayout();
    }

    public void close() {
        // Unlike open, close runs even when the drawer is already closed, so onClosed fires on
        // every call.
        expanded = false;
        content.clearAnimation();
        content.setVisibility(GONE);
        requestLayout();
        onClosed();
    }

    public void toggle() {
        if (expanded) {
            close();
        } else {
            open();
        }
    }

    /** Called once the drawer is fully closed. */
    protected void onClosed() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        handle.getHitRect(frame);
        boolean onHandle = frame.contains((int) event.getX(), (int) event.getY());
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            tracking = onHandle;
            return onHandle;
        case MotionEvent.ACTION_UP:
            if (tracking && onHandle) {
                tracking = false;
                toggle();
                return true;
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            tracking = false;
            break;
        }
        // Moves and other events are kept while a handle press is being tracked.
        return tracking;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        measureChild(handle, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        // The content gets exactly the height left below the handle, never less than 0.
        if (content.getVisibility() != GONE) {
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, height - handle.getMeasuredHeight()), MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int handleHeight = handle.getMeasuredHeight();
        handle.layout(0, 0, r - l, handleHeight);
        if (content.getVisibility() != GONE) {
            content.layout(0, handleHeight, r - l, handleHeight + content.getMeasuredHeight());
        }
    }
}
