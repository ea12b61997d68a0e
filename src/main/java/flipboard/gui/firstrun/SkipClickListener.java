/*
 * Skip button handler that, when the app is not busy, gives haptic feedback and flips the view to
 * the next page.
 */
package flipboard.gui.firstrun;

import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.View.OnClickListener;

import flipboard.sync.AppState;

final class SkipClickListener implements OnClickListener {
	final FirstRunView owner;

	SkipClickListener(FirstRunView firstRunView) {
		this.owner = firstRunView;
	}

	@Override
	public void onClick(View v) {
		if (!AppState.instance.isBusy()) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			owner.flipToNextPage();
		}
	}
}
