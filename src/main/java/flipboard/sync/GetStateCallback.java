/*
 * Handles the server's reply to a get-state request: an up-to-date reply reapplies local state, a
 * newer one is merged and refreshed, and listeners hear success or failure.
 */
package flipboard.sync;

import flipboard.model.UserState;

final class GetStateCallback implements ObjectListener {
	final SectionStore store;

	GetStateCallback(SectionStore store) {
		this.store = store;
	}

	@Override
	public final void onObject(Object object) {
		UserState userState = (UserState) object;
		if (userState.succeeded) {
			if (userState.isUpToDate()) {
				if (store.state != null) {
					// Up to date: apply is called with no action of its own, and only when a local
					// state exists.
					store.apply((SectionAction) null);
				}
			} else if (store.mergeState(userState)) {
				// User needs to merge new state into existing view.
				store.refreshState(true);
			}

			// Sent after any successful reply, whether or not the merge changed anything.
			store.notifyListeners(SyncEvent.SYNC_SUCCEEDED);
		} else {
			// String.valueOf turns a null message into the text "null" rather than failing.
			onError(String.valueOf(userState.errorMessage));
		}
	}

	@Override
	public final void onError(String message) {
		SectionStore.log.info("GetState failure: %s", message);
		store.notifyListeners(SyncEvent.SYNC_FAILED);
	}
}
