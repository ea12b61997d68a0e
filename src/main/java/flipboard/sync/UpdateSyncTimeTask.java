/*
 * Writes the store's syncNeeded time to the rows for its uid, converting milliseconds to whole
 * seconds: 1,500,999 becomes 1500.
 */
package flipboard.sync;

import android.content.ContentValues;

final class UpdateSyncTimeTask extends DatabaseOperation {
	final SectionStore store;

	UpdateSyncTimeTask(SectionStore store) {
		this.store = store;
	}

	@Override
	public final void perform() {
		ContentValues values = new ContentValues();
		values.put("syncNeeded", store.syncNeeded / 1000L);
		update(values, "uid = ?", new String[] { store.uid });
	}
}
