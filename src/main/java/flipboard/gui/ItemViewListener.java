/*
 * Turns a tap on a row in edit mode into an unfollow request: the tapped position is mapped to its
 * feed item through the page's adapter, and both go to the page's confirmation.
 */
package flipboard.gui;

import android.view.View;
import android.widget.AdapterView;

/**
 * Edit mode of the editable category page: a tapped row is unfollowed.
 */
final class ItemViewListener implements AdapterView.OnItemClickListener {
    final ContentDrawerView page;

    ItemViewListener(ContentDrawerView parent, ContentDrawerView page) {
        this.page = page;
    }

    @Override
    public final void onItemClick(AdapterView list, View view, int position, long id) {
        page.confirmUnfollow(page.adapter, page.adapter.getFeedItem(position));
    }
}
