/*
 * A broadcast receiver held by one FlipboardActivity that finishes that activity when the
 * broadcast arrives, restarting the TOC first when the activity is the TOC.
 */
package flipboard.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Closes its activity when the user logs out (the "flipboard.app.LOGOUT" broadcast of
 * AppState.logout), so no screen of the old user stays open. The TOC, the start screen, opens
 * again for the signed-out user.
 */
final class LogoutReceiver extends BroadcastReceiver {
    final FlipboardActivity activity;

    LogoutReceiver(FlipboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The finished class is logged so each closed screen can be traced.
        FlipboardActivity.activitiesLog.info("logout: finishing %s", activity.getClass());
        if (activity instanceof TOCActivity) {
            // A new TOC is started before finish() so the app still has a start screen; every
            // other activity simply closes.
            activity.startActivity(new Intent(activity, TOCActivity.class));
        }
        activity.finish();
    }
}
