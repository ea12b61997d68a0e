package flipboard.gui;

import android.view.MotionEvent;
import android.view.View;

import flipboard.app.ViewIds;

/**
 * Mirrors the row's pressed state onto its label and icon. Returning false lets normal click
 * handling go on. ACTION_MOVE is ignored.
 */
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
                view.findViewById(ViewIds.rowLabel).setPressed(true);
                view.findViewById(ViewIds.rowIcon).setPressed(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                view.findViewById(ViewIds.rowLabel).setPressed(false);
                view.findViewById(ViewIds.rowIcon).setPressed(false);
                break;
        }
        return false;
    }
}
