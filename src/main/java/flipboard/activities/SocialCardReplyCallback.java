/*
 * Result callback for posting a reply: success is only logged, while failure logs, sets the reply
 * pager's state to -1 and posts a ReplyFailureRunnable to the main thread, which removes the reply
 * view and shows an alert.
 */
package flipboard.activities;

import android.view.View;

import flipboard.json.EventParams;
import flipboard.sync.ResultCallback;

final class SocialCardReplyCallback implements ResultCallback {
    SocialCardReplyCallback(SocialCardActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onSuccess(EventParams parameters) {
        activity.logger.info("Reply successful", new Object[0]);
    }

    @Override
    public void onFailure(String error) {
        activity.logger.info("reply failed", new Object[0]);
        activity.replyPager.setState(-1);
        activity.appManager.postOnMainThread(new ReplyFailureRunnable(this));
    }

    final SocialCardActivity activity;
    final View view;
}
