/*
 * Writes a new section row for the store's user and stores the generated row id back on the
 * section. Items are serialized into the row only when requested. A successful insert is logged
 * and, when notifying, reported to analytics with its elapsed time.
 */
package flipboard.sync;

import android.content.ContentValues;

import flipboard.io.Analytics;

final class InsertSectionTask extends DatabaseOperation {
	final SectionStore store;

	final Section section;

	final boolean includeItems;
	final boolean notifyListeners;

	InsertSectionTask(SectionStore store, Section section,
		boolean includeItems, boolean notifyListeners) {
		this.store = store;
		this.section = section;
		this.includeItems = includeItems;
		this.notifyListeners = notifyListeners;
	}

	@Override
	public final void perform() {
		// Start of the timing sent to analytics; it covers building the values and the insert.
		long startTime = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put("uid", store.uid);
		values.put("pos", section.position);
		values.put("sectionId", section.sectionId);
		values.put("remoteId", section.remoteId);
		values.put("title", section.title);
		values.put("service", section.service);
		values.put("image", section.image);
		// The boolean pageType is stored as 1 or 0 in the private column.
		values.put("private", section.pageType ? 1 : 0);
		values.put("unreadRemoteId", section.unreadRemoteId);
		values.put("metaData", section.meta.toBytes());
		if (includeItems) {
			values.put("items", SectionStore.serializeItems(section));
		}
		// A negative result skips the logging and analytics below, but the section keeps that
		// value as its numericId.
		section.numericId = insert(values);
		if (section.numericId >= 0) {
			if (notifyListeners) {
				Analytics.logSectionEvent(null, "add", System.currentTimeMillis() - startTime, null,
					section, null);
			}

			SectionStore.log.info("just inserted section %s gets ID: %d: %s: %s",
				section.sectionId, section.numericId, section.meta, values
				.get("metaData"));
		}
	}
}
