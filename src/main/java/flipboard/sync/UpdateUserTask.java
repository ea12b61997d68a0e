/*
 * Reassigns every loaded section's row to a new uid, one update per section, and logs each result.
 */
package flipboard.sync;

import android.content.ContentValues;

import java.util.List;

final class UpdateUserTask extends DatabaseOperation {
	final SectionStore store;

	final String uid;

	UpdateUserTask(SectionStore store, String uid) {
		this.store = store;
		this.uid = uid;
	}

	/**
	 * Updates the uid column for all sections.
	 */
	@Override
	public final void perform() {
		ContentValues values = new ContentValues();
		values.put("uid", uid);
		for (Section section : (List<Section>) store.sections) {
			// Each section is matched by numericId; a failed update is logged and the loop
			// continues.
			if(update(values, "id = ?", new String[] { String.valueOf(section.numericId) }) ) {
				SectionStore.log.info("update user for section %s", section.title);
			} else {
				SectionStore.log.error("failed to update section uid: %s", uid);
			}
		}
	}
}
