/*
 * Updates an existing section row, found by numericId, with the section's current fields and, when
 * asked, its serialized items; the uid column is not written. A serialization IOException aborts
 * the save and is logged.
 */
package flipboard.sync;

import android.content.ContentValues;

import flipboard.json.JsonSerializer;

import java.io.IOException;

final class SaveSectionTask extends DatabaseOperation {
	final SectionStore store;

	final boolean includeItems;
	final Section section;

	final long startTime;

	SaveSectionTask(SectionStore store, boolean includeItems, Section section,
		long startTime) {
		this.store = store;
		this.includeItems = includeItems;
		this.section = section;
		this.startTime = startTime;
	}

	@Override
	public final void perform() {
		try {
			byte[] b = null;
			// Items are serialized before any values are built, so a failure here skips the update
			// entirely.
			if (includeItems) {
				b = SectionStore.serializeItems(section);
			}
			ContentValues values = new ContentValues();
			values.put("sectionId", section.sectionId);
			values.put("title", section.title);
			values.put("service", section.service);
			values.put("image", section.image);
			values.put("remoteId", section.remoteId);
			values.put("unreadRemoteId", section.unreadRemoteId);
			values.put("tocItem", section.tocItem != null ?
				JsonSerializer.serialize(section.tocItem) : null);
			// Without includeItems the stored items column is left unchanged.
			if (includeItems) {
				values.put("items", b);
			}
			values.put("pos", section.position);
			values.put("private", section.pageType);
			values.put("unreadRemoteId", section.unreadRemoteId);
			values.put("metaData", section.meta.toBytes());
			if(update(values, "id = ?",
				new String[] { String.valueOf(section.numericId) })) {
				// Logs the item count, or "no" when items is null, and the milliseconds since the
				// caller's startTime.
				SectionStore.log.info("Saved section(%s) %s, %s items: %,d ms",
					includeItems, section.title, section.items == null ? "no"
					: section.items.size(), System.currentTimeMillis() -
					startTime);
			}
		} catch (IOException e) {
			SectionStore.log.error("couldn't save section: %E", e);
		}
	}
}
