/*
 * Timer task that, when the network is connected, saves the store's pending user state under the
 * store's lock.
 */
package flipboard.sync;

import flipboard.model.UserState;
import flipboard.io.NetworkState;

import java.util.TimerTask;

final class SyncTimerTask extends TimerTask {
	final SectionStore store;

	SyncTimerTask(SectionStore store) {
		this.store = store;
	}

	/**
	 * Fires if a timed future sync is needed.
	 */
	@Override
	public final void run() {
		if (!NetworkState.instance.connected) {
			return;
		}

		synchronized (store.lock) {
			// A timer that has been replaced is no longer current and does nothing.
			if (this != store.syncTimer) {
				return;
			}

			store.loadState();
			// The pending state and sync time are read before the reset, so saveState still
			// receives the pre-reset values.
			UserState state = store.pendingState;
			long syncNeeded = store.syncNeeded;
			store.resetSyncTime();
			store.syncNeeded = 0L;
			store.saveState(state, syncNeeded, true);
		}
	}
}
