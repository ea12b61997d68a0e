/*
 * Posted to the main thread after a reply fails; removes the pending reply view from the post's
 * reply container and shows a failure alert.
 */
package flipboard.activities;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import flipboard.app.R;

final class ReplyFailureRunnable implements Runnable {
    ReplyFailureRunnable(SocialCardReplyCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // While the activity is not visible, nothing is removed and no alert is shown.
        if (callback.activity.visible) {
            View content = callback.activity.findViewById(R.id.socialCardContent);
            // The post view is found by the tag Integer 0 under the social card content view.
            View postView = content.findViewWithTag(0);
            ViewGroup postsContainer = (ViewGroup)postView.findViewById(R.id.replyContainer);
            postsContainer.removeView(callback.view);
            // Once its last reply is removed, the whole post view is hidden.
            if (postsContainer.getChildCount() == 0) {
                postView.setVisibility(View.GONE);
            }

            new AlertDialog.Builder(callback.activity)
                .setTitle(R.string.replyFailedTitle).setMessage(callback.activity.getString(R.string.replyFailedMessage))
                .setPositiveButton(R.string.ok, null).create().show();
        }
    }

    final SocialCardReplyCallback callback;
}
