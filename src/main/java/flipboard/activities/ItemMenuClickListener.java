/*
 * Dialog click handler that runs the Runnable at the tapped index.
 */
package flipboard.activities;

import android.content.DialogInterface;

import java.util.List;

/**
 * Runs the action (a Runnable) at the tapped position of a menu built from parallel label and
 * action lists: the item, link and share menus of FeedActivity.
 */
final class ItemMenuClickListener implements DialogInterface.OnClickListener {
    final List actions;

    ItemMenuClickListener(FeedActivity activity, List actions) {
        this.actions = actions;
    }

    /**
     * which indexes actions directly, so the labels and the actions must be in the same order and
     * of the same length.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((Runnable) actions.get(which)).run();
    }
}
