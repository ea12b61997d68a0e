/*
 * Timer task that records a swipe-hint analytics event and shows the swipe hint message; the
 * owner's context must be a FlipboardActivity.
 */
package flipboard.gui.firstrun;

import flipboard.io.Analytics;
import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.MessageHelper;

import java.util.TimerTask;

final class HintSwipeTask extends TimerTask {
	final FirstRunView owner;

	HintSwipeTask(FirstRunView firstRunView) {
		this.owner = firstRunView;
	}

	@Override
	public void run() {
		Analytics.track("FirstRun Hint Swipe", null);
		MessageHelper.showMessage((FlipboardActivity) owner.getContext(),
				owner.getResources().getString(R.string.swipe_hint));
	}
}
