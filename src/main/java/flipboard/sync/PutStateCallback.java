/*
 * Handles the server's reply to saving user state. On success the sent state becomes current with
 * the server's revision, and positions are renumbered. On a conflict, the server's timestamp is
 * compared with the request time to keep either the server's version or the local one.
 */
package flipboard.sync;

import flipboard.model.UserState;

import java.util.Date;

final class PutStateCallback implements ObjectListener {
	final SectionStore store;

	final UserState state;

	final long requestTime;
	final boolean mergeLocal;

	PutStateCallback(SectionStore store, UserState state, long requestTime,
		boolean mergeLocal) {
		this.store = store;
		this.state = state;
		this.requestTime = requestTime;
		this.mergeLocal = mergeLocal;
	}

	@Override
	public final void onObject(Object object) {
		UserState userState = (UserState) object;
		if (userState.succeeded) {
			// Success!
			store.state = state;
			SectionStore.log.info("put state succeeded: revision %s => %s",
				store.state.serverState.revision, userState.revision);
			// Then update our revision.
			store.state.serverState.revision = userState.revision;
			store.applyPendingState();

			store.notifyListeners(SyncEvent.SYNC_SUCCEEDED);

			// Make each section's position match its index.
			int count = store.sections.size();
			// Walks from the last index down to 0, so each section's position ends equal to its
			// list index.
			while (--count >= 0) {
				Section section = (Section) store.sections.get(count);
				if (section.position != count) {
					section.position = count;
				}
			}
		} else {
			// Put failed
			SectionStore.log.info("put state failed: %s", userState);
			// Without a server state there is nothing to compare, so the reply is handled as a
			// plain error.
			if (userState.serverState == null) {
				onError(String.valueOf(userState.errorMessage));
				return;
			}

			// The timestamp is in seconds and requestTime in milliseconds: 1000 s becomes
			// 1,000,000 ms, so a request at 999,999 ms yields to the server, and a tie also goes
			// to the server.
			if (userState.serverState.timestamp * 1000L >= requestTime) {
				// Our change is out-of-date!
				SectionStore.log.info("going with server version: %s vs %s",
					new Date(userState.serverState.timestamp * 1000L),
					new Date(requestTime));
				SectionStore.log.info("and here is the server version: %s",
					userState);
				if (store.mergeState(userState)) {
					store.notifyListeners(SyncEvent.SYNC_SUCCEEDED);
				} else {
					onError("failed to sync user state after picking " +
						"server version");
				}
			} else {
				SectionStore.log.info("going with our version: %s vs %s",
					new Date(userState.serverState.timestamp * 1000L),
					new Date(requestTime));

				// The reply is loaded into the sent state, which is saved again with the current
				// time.
				if( mergeLocal ) {
					state.load(userState.toBytes());
					store.saveState(state, System.currentTimeMillis(), false);
				}
				else {
					store.notifyListeners(SyncEvent.SYNC_SUCCEEDED);
				}
			}
		}
	}

	@Override
	public final void onError(String message) {
		SectionStore.log.info("PutState failure: %s", message);
		store.notifyListeners(SyncEvent.SYNC_FAILED);
	}
}
