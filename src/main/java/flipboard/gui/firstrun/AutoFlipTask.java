/*
 * Drives the first-run auto flip while the user has not interacted and a GL renderer exists. Each
 * run fills the first two surfaces with page content if they need it and starts a forward flip. It
 * then schedules a FlipScrollTask every 10 ms to animate that flip. cancel also stops any pending
 * scroll task.
 */
package flipboard.gui.firstrun;

import flipboard.gui.flip.DragonAndroidGLESRenderer;
import flipboard.gui.flip.FlipDirection;
import flipboard.gui.flip.GLAnimation;

import java.util.TimerTask;

final class AutoFlipTask extends TimerTask {

	private TimerTask pendingScroll;
	final FirstRunView owner;

	AutoFlipTask(FirstRunView firstRunView) {
		this.owner = firstRunView;
	}

	@Override
	public void run() {
		if (DragonAndroidGLESRenderer.current != null && !owner.userInteracted) {
			if (owner.surfaces.get(0).needsContent) {
				owner.surfaces.get(0).setPage(owner.pageAt(0));
			}
			if (owner.surfaces.get(1).needsContent) {
				owner.surfaces.get(1).setPage(owner.pageAt(1));
			}

			GLAnimation pageFlip = owner.startAutoFlip(FlipDirection.NEXT);
			if (pageFlip != null) {
				pageFlip.setAutoFlip(true);
				pendingScroll = new FlipScrollTask(this, pageFlip);
				// Checked again because a touch can arrive between starting the flip and
				// scheduling its scroll.
				if (!owner.userInteracted) {
					owner.timer.scheduleAtFixedRate(pendingScroll, 0, 10); // run scroll to next page
				}
			}
		}
	}

	@Override
	public boolean cancel() {
		if (pendingScroll != null) {
			pendingScroll.cancel();
			pendingScroll = null;
		}
		return super.cancel();
	}
}
