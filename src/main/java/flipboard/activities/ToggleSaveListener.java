/*
 * Option-menu listener that flips the item's saved state through the activity, then has the menu
 * rebuilt.
 */
package flipboard.activities;

import android.view.MenuItem;

import flipboard.model.FeedItem2;

/** Option menu: saves or unsaves the item; the menu then shows its new state. */
final class ToggleSaveListener implements MenuItem.OnMenuItemClickListener {
    final FeedActivity activity;
    final FeedItem2 item;

    ToggleSaveListener(FeedActivity activity, FeedItem2 item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        activity.toggleSaved(item);
        // Invalidating makes the system rebuild the options menu, so the save entry shows the
        // changed state. Returning true marks the click as handled.
        activity.invalidateOptionsMenu();
        return true;
    }
}
