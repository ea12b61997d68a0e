/*
 * Rebuilds the store's section list from every sections row for the current uid, appending in
 * cursor order. Each row becomes a Section with its parsed TOC item, ids, position, flags and
 * metadata. The first cover stories row also becomes store.coverStories.
 */
package flipboard.sync;

import flipboard.json.JsonParser;

import java.io.IOException;

/** Loads sections from the database. */
final class LoadSectionsTask extends DatabaseOperation {
	final SectionStore store;

	LoadSectionsTask(SectionStore store) {
		this.store = store;
	}

	@Override
	public final void perform() {
		query("SELECT sectionId,title,service,image,tocItem," +
			"id,pos,remoteId,private,unreadRemoteId,metaData " +
			"FROM sections WHERE uid = ?", store.uid);
		while (cursor.moveToNext()) {
			Section s = new Section(getString("sectionId"), getString("title"), getString("service"),
				getString("image"));
			if (s.sectionId.equals("auth/flipboard/coverstories")) {
				// Only read the first cover stories row.
				if (store.coverStories != null) {
					continue;
				}
				// store.coverStories must be null before this task runs, or every cover stories
				// row is skipped.
				store.coverStories = s;
			}

			// Set TOC items
			byte[] tocBytes = getBytes("tocItem");
			if (tocBytes != null) {
				try {
					s.tocItem = new JsonParser(tocBytes).readTocItem();
				} catch (IOException e) {
					// A bad TOC blob loses only the TOC item; the section is still added.
					SectionStore.log.error("couldn't parse toc items for %s: dropping: %E", s.title, e);
				}
			}

			// Set remaining DB fields.
			s.numericId = getInt("id");
			s.position = getInt("pos");
			s.remoteId = getString("remoteId");
			s.pageType = getBoolean("private");
			s.unreadRemoteId = getString("unreadRemoteId");

			store.sections.add(s);

			s.meta.load(getBytes("metaData"));
		}
	}
}
