/*
 * Sliding drawer that closes itself on a touch-down the base class leaves unhandled while open,
 * tracks whether a close is in progress, and posts open and close listener objects to the app
 * state while the section store is active. It must be created with an Activity context, and it
 * sets that window to pan for the soft keyboard.
 */
package flipboard.gui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.WindowManager;

import flipboard.sync.AppState;
import flipboard.util.Log;

public class ContentDrawer extends MultiDirectionSlidingDrawer {

    public static final Log TAG = Log.getLog("drawer");
    private boolean closing;

    public ContentDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The cast fails unless the drawer is inflated in an Activity; pan mode shifts the window
        // instead of resizing it when the keyboard shows.
        Activity activity = (Activity) getContext();
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        if (!handled) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isOpened()) {
                    // an unhandled touch while the drawer is open closes it
                    close();
                    return true;
                }
                break;
            }
        }
        return handled;
    }

    @Override
    public final void open() {
        super.open();
        // Listeners are posted only while the section store is active, so opens and closes at
        // other times notify nothing.
        if (AppState.instance.getSectionStore().isActive()) {
            AppState.instance.post(new DrawerOpenListener(this));
        }
    }

    @Override
    public final void close() {
        // isClosing() reports true from this call until onClosed clears it.
        closing = true;
        super.close();
    }

    @Override
    protected final void onClosed() {
        super.onClosed();
        closing = false;
        if (AppState.instance.getSectionStore().isActive()) {
            AppState.instance.post(new DrawerCloseListener(this));
        }
    }

    public final boolean isClosing() {
        return closing;
    }

}
