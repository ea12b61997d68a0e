/*
 * Options-menu entry that runs a ViewOnWebAction for the source item of the current section's
 * newest item, then reports the click as handled.
 */
package flipboard.activities;

import android.view.MenuItem;

/** Option menu: opens the item shown (the section's newest) on its service's web page. */
final class OpenServiceListener implements MenuItem.OnMenuItemClickListener {
    final FeedActivity activity;

    OpenServiceListener(FeedActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        new ViewOnWebAction(activity, activity.currentSection.getNewestItem().getSourceItem()).run();
        return true;
    }
}
