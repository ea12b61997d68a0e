/*
 * Runs once the drawer has closed and finishes its hosting activity. A check skips the call when
 * the activity is already finishing.
 */
package flipboard.gui;

import android.app.Activity;

/**
 * Posted when the drawer has closed: the drawer's screen ends, showing the screen below it.
 */
final class DrawerCloseListener implements Runnable {
    final ContentDrawer drawer;

    DrawerCloseListener(ContentDrawer drawer) {
        this.drawer = drawer;
    }

    @Override
    public final void run() {
        Activity activity = (Activity) drawer.getContext();
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }
}
