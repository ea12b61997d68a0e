/*
 * Runnable that opens the follow confirmation for the item and the account.
 */
package flipboard.activities;

import flipboard.model.FeedItem2;
import flipboard.sync.Account;

/** Link menu: asks to follow the author with the user's account on the service. */
final class FollowAuthorAction implements Runnable {
    final FeedActivity activity;
    final FeedItem2 item;
    final Account account;

    FollowAuthorAction(FeedActivity activity, FeedItem2 item, Account account) {
        this.activity = activity;
        this.item = item;
        this.account = account;
    }

    @Override
    public void run() {
        // The section is read when the action runs, not when the menu was built.
        activity.showConfirmDialog(item, account, activity.currentSection);
    }
}
