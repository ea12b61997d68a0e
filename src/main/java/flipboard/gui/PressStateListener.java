/*
 * Mirrors a content-drawer row's touch onto its label and icon. A down marks both pressed, an up
 * or cancel releases them, and other actions leave them alone.
 */
package flipboard.gui;

import android.view.MotionEvent;
import android.view.View;

import flipboard.app.R;

final class PressStateListener implements View.OnTouchListener {
    final ContentDrawerAdapter adapter;
    final View view;

    PressStateListener(ContentDrawerAdapter contentDrawerAdapter, View convertView) {
        adapter = contentDrawerAdapter;
        view = convertView;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                view.findViewById(R.id.rowLabel).setPressed(true);
                view.findViewById(R.id.rowIcon).setPressed(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                view.findViewById(R.id.rowLabel).setPressed(false);
                view.findViewById(R.id.rowIcon).setPressed(false);
                break;
        }
        // The event is never consumed, so the row's click and other handling still run.
        return false;
    }
}
