/*
 * Parses the sections guide, saves its metadata and merges its categories into the handler's
 * shared section list. A featured category is moved to the front under the favorites parent id.
 * Only the first two existing entries are kept, the new categories follow them, and the result
 * passes through groupPairedItems. Success or failure both wake the thread waiting on the list.
 */
package flipboard.sync;

import flipboard.json.JsonParser;
import flipboard.model.CategoryItem;
import flipboard.model.SectionsResponse;
import flipboard.util.Log;

import java.io.IOException;
import java.util.List;

final class SectionsJsonCallback implements ByteArrayCallback {
	final ContentDrawerHandler handler;

	SectionsJsonCallback(ContentDrawerHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onDataLoaded(byte[] bytes) throws IOException {
		try {
			// Cleared first so a waiting SyncRunnable keeps blocking while this parse runs.
			handler.guideLoaded = false;
			SectionsResponse sectionsResponse = new JsonParser(bytes).readSections();
			List<CategoryItem> featured = sectionsResponse.items;
			AppState.database.saveMetadata(sectionsResponse.meta);

			// Move "featured" category to the top
			for (int i = 0; i < featured.size(); i++ ) {
				CategoryItem item = featured.get(i);
				if (item.id != null && item.id.equals("featured")) {
					// Change parent id to show as top item.
					item = featured.remove(i);
					item.parentId = ContentDrawerHandler.favoritesGuideId;
					featured.add(0, item);
				}
			}

			synchronized (handler.sections) {
				// Keeps at most the first two entries: with 5 entries indices 4, 3 and 2 are
				// removed; with 1 entry nothing is removed and inserts start at 1.
				int insertIndex = handler.sections.size() < 2 ? handler.sections.size() : 2;
				if (handler.sections.size() > insertIndex) {
					// Purge all but the first two guide sections.
					for (int i=handler.sections.size()-1; i>=insertIndex; i--) handler.sections.remove(i);
				}

				// Add new guide sections
				handler.sections.addAll(insertIndex, featured);

				List grouped = handler.groupPairedItems(handler.sections);
				// Contents are replaced in place, so the same list object remains both the lock
				// and the shared reference.
				handler.sections.clear();
				handler.sections.addAll(grouped);

				handler.guideLoaded = true;
				// Wakes one thread waiting on this list, such as SyncRunnable rechecking both
				// loaded flags.
				handler.sections.notify();
			}

			return;

		} catch (IOException e) {
			Log.LOG.error("failed to parse sections.json: %-E", e);
			handler.observers.postEvent(StoreEvent.FAIL_PARSE_SECTIONS, e);
			// Marked loaded even on failure, so the waiter is not blocked forever.
			handler.guideLoaded = true;
			synchronized(handler.sections) {
				handler.sections.notify();
			}
			throw e;
		}
	}
}
