/*
 * Events the section store sends to its listeners about section changes, sync progress and
 * accounts.
 */
package flipboard.sync;

public enum SyncEvent {
	SECTIONS_CHANGED,

	SYNC_STARTED,

	SYNC_FAILED,

	SYNC_SUCCEEDED,

	ACCOUNT_ADDED,

	ACCOUNT_REMOVED;
}
