/*
 * Opens the content drawer as soon as a finger lands on the host view, whose context must be an
 * Activity.
 */
package flipboard.gui;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import flipboard.activities.ContentDrawerActivity;

final class ContainerTouchListener implements View.OnTouchListener {
    final TileHostView host;

    ContainerTouchListener(TileHostView tileHostView) {
        this.host = tileHostView;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ContentDrawerActivity.open((Activity) host.getContext(), false, -1);
                // The down is left unconsumed, and any other action returns true.
                return false;
        }
        return true;
    }
}
