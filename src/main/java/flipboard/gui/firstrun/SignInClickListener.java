/*
 * Sign-in button handler: ignores clicks while the app is busy; otherwise it gives haptic
 * feedback, records analytics and opens LoginActivity for a result. The context must be an
 * Activity.
 */
package flipboard.gui.firstrun;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.View.OnClickListener;

import flipboard.io.Analytics;
import flipboard.activities.LoginActivity;
import flipboard.sync.AppState;

final class SignInClickListener implements OnClickListener {
	final FirstRunView firstRunView;
	final Context context;

	SignInClickListener(FirstRunView firstRunView, Context context) {
		this.firstRunView = firstRunView;
		this.context = context;
	}

	@Override
	public void onClick(View v) {
		if (!AppState.instance.isBusy()) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			final Activity activity = (Activity) context;
			Analytics.track("FirstRun SignIn", null);
			Intent intent = new Intent(context, LoginActivity.class);
			// The result returns to the host activity with request code 1.
			activity.startActivityForResult(intent, 1);
		}
	}
}
