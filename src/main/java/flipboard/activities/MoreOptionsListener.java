/*
 * Options-menu entry that opens the item menu for the item captured at construction, and returns
 * true so the click counts as handled.
 */
package flipboard.activities;

import android.view.MenuItem;

import flipboard.model.FeedItem2;

/** Option menu: the item's long-press menu. */
final class MoreOptionsListener implements MenuItem.OnMenuItemClickListener {
    final FeedActivity activity;
    final FeedItem2 item;

    MoreOptionsListener(FeedActivity activity, FeedItem2 item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        activity.showItemMenu(item);
        return true;
    }
}
