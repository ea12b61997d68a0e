package flipboard.sync;

import flipboard.json.JsonParser;
import flipboard.util.Log;

import java.util.ArrayList;

/** Loads the items of a single section from the database. */
final class LoadSectionItemsTask extends DatabaseOperation {
	final SectionStore store;
	final Section section;

	final long startTime;

	LoadSectionItemsTask(SectionStore store, Section section, long startTime) {
		this.store = store;
		this.section = section;
		this.startTime = startTime;
	}

	@Override
	public final void perform() {
		try {
			// Looks up one row by uid and numeric id. A missing row or a null blob leaves items
			// unset until the fallback below.
			query("SELECT items FROM SECTIONS where uid = ? and id = ?",
				store.uid, String.valueOf(section.numericId));
			if (cursor.moveToFirst()) {
				byte[] b = getBytes("items");
				if (b != null) {
					// Set items
					section.setItems(new JsonParser(b).readItems());

					// Refresh TOC item
					if (section.tocItem == null) {
						// Refreshed only when no TOC item was stored with the section.
						section.refresh();
					}
				}
			}

			// If no items were loaded, use an empty list.
			if (section.items == null) {
				// An empty list marks the section as loaded even when the row held no items. A
				// parse error is logged and swallowed, and it skips this fallback.
				section.setItems(new ArrayList(0));
			}
		} catch (Exception e) {
			Log.LOG.error("ignoring error: failed to parse items from " +
				"section %s: %-E", section.sectionId, e);
		}
	}
}
