/*
 * List view with an edit flag. While the flag is set and an edit listener exists, performItemClick
 * hands row taps to that listener and reports them handled. setEditing redraws the visible rows.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A list with an edit mode: while editing, a tap on a row goes to the edit listener instead of
 * opening the row.
 */
public class EditableListView extends ListView {
    private ItemViewListener editListener;
    private boolean editing;

    public EditableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setEditListener(ItemViewListener listener) {
        editListener = listener;
    }

    public final boolean isEditing() {
        return editing;
    }

    public final void setEditing(boolean editing) {
        this.editing = editing;
        invalidateViews();
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        // Without an edit listener, a tap in edit mode still takes the normal item-click path.
        if (editing && editListener != null) {
            editListener.onItemClick(this, view, position, id);
            return true;
        }
        return super.performItemClick(view, position, id);
    }
}
