/*
 * Adapter for one drawer page. It keeps the source list and a snapshot copy that the rows draw
 * from. refresh retakes the snapshot under a shared lock, then notifies the list. While loading,
 * one extra disabled row with no item follows and shows the loading message. Row buttons keep
 * their position in the tag, and onClick sends them to the edit listener or follows the row's
 * section.
 */
package flipboard.gui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.model.ContentItem;
import flipboard.model.FeedItem;
import flipboard.model.FeedSection;
import flipboard.model.TwitterItem;
import flipboard.sync.AppState;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of one drawer page. It shows a copy of its source list (which the content guide may
 * change under its lock) taken by refresh(). A section row the user does not follow offers "+";
 * in edit mode every row offers removal. A loading row may follow the rows.
 */
public class ContentDrawerAdapter extends BaseAdapter implements View.OnClickListener {
    final ContentDrawerView page;
    final ContentDrawer drawer;
    private List source;
    private List items = new ArrayList();
    private boolean loading;

    public ContentDrawerAdapter(ContentDrawerView page, ContentDrawer drawer, List items) {
        this.page = page;
        this.drawer = drawer;
        setSource(items != null ? items : new ArrayList());
    }

    /**
     * The lock is the content drawer's sections object in AppState, so copying here cannot overlap
     * with code that changes the list under that lock.
     */
    private static Object lock() {
        return AppState.instance.contentDrawer.sections;
    }

    /** Shows the rows of list, now and on each refresh. */
    public final void setSource(List list) {
        source = list;
        refresh();
    }

    /** Shows the source's rows as they are now. */
    public final void refresh() {
        synchronized (lock()) {
            // Later changes to source show only after the next refresh.
            items = new ArrayList(source);
        }
        notifyDataSetChanged();
    }

    final void addItems(List more) {
        if (more != null) {
            source.addAll(more);
            refresh();
        }
    }

    final void removeItem(FeedItem item) {
        synchronized (lock()) {
            source.remove(item);
        }
        // Removing the item from the snapshot as well hides the row at once, without a full
        // recopy.
        items.remove(item);
        notifyDataSetChanged();
    }

    final void startLoading() {
        loading = true;
        notifyDataSetChanged();
    }

    final void stopLoading() {
        loading = false;
        notifyDataSetChanged();
    }

    /** The row's item; null for the loading row. */
    public final FeedItem getFeedItem(int position) {
        // With 3 items and loading on, getCount is 4, and position 3 returns null for the loading
        // row.
        return position < items.size() ? (FeedItem) items.get(position) : null;
    }

    @Override
    public int getCount() {
        return items.size() + (loading ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return getFeedItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // With a loading row, not every row is enabled, so the list has to call isEnabled for each
        // position.
        return !loading;
    }

    @Override
    public boolean isEnabled(int position) {
        return position < items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = View.inflate(page.getContext(), R.layout.content_drawer_item, null);
            // Only newly inflated rows get the touch listener. Recycled rows keep the one they
            // have.
            row.setOnTouchListener(new PressStateListener(this, row));
        }
        TextView label = (TextView) row.findViewById(R.id.rowLabel);
        DownloadImageView icon = (DownloadImageView) row.findViewById(R.id.rowIcon);
        Button button = (Button) row.findViewById(R.id.addButton);
        FeedItem item = getFeedItem(position);
        boolean editing = page.listView.isEditing();
        if (item == null) {
            label.setText(R.string.loadingMessage);
        } else {
            label.setText(item.getTitle());
        }
        icon.loadImage(item == null ? null : imageUrl(item));
        // A real row shows the button in edit mode, or outside it only when the user does not
        // follow the item. The loading row never shows one.
        button.setVisibility(item != null && (editing || ContentDrawerView.isNotSubscribed(item)) ? View.VISIBLE : View.GONE);
        button.setText(editing ? R.string.drawer_remove : R.string.drawer_add);
        // Rows are recycled, so the position tag is reset on every bind.
        button.setTag(Integer.valueOf(position));
        button.setOnClickListener(this);
        return row;
    }

    /** The row's button: remove the row in edit mode, else follow its section. */
    @Override
    public void onClick(View v) {
        int position = ((Integer) v.getTag()).intValue();
        if (page.listView.isEditing()) {
            // Clicks the row itself (the button's parent), which EditableListView passes to its
            // edit listener.
            page.listView.performItemClick((View) v.getParent(), position, position);
        } else {
            ContentDrawerView.followItem(v, getFeedItem(position));
        }
    }

    private static String imageUrl(FeedItem item) {
        Object url = null;
        if (item instanceof ContentItem) {
            url = ((ContentItem) item).imageUrl;
        } else if (item instanceof TwitterItem) {
            url = ((TwitterItem) item).imageUrl;
        } else if (item instanceof FeedSection) {
            url = ((FeedSection) item).imageUrl;
        }
        // Each item type keeps its own imageUrl. Other types, or a null field, give null, and
        // loadImage then clears the icon.
        return url == null ? null : url.toString();
    }
}
