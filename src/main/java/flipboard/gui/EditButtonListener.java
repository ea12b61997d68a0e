/*
 * Toggles the page list's edit mode and swaps the button label between done and edit.
 */
package flipboard.gui;

import android.view.View;
import android.widget.Button;

import flipboard.app.R;

/**
 * The edit button of the editable category page: turns its edit mode on and off.
 */
final class EditButtonListener implements View.OnClickListener {
    final ContentDrawerView page;
    final Button button;

    EditButtonListener(ContentDrawerView parent, ContentDrawerView page, Button button) {
        this.page = page;
        this.button = button;
    }

    @Override
    public final void onClick(View v) {
        boolean editing = !page.listView.isEditing();
        page.listView.setEditing(editing);
        button.setText(editing ? R.string.drawer_done : R.string.editButtonLabel);
        // getView reads the edit state, so rows must rebind to switch their buttons between add
        // and remove.
        page.adapter.notifyDataSetChanged();
    }
}
