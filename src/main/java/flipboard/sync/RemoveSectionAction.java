/*
 * Removes the section matching an id from the store's list. The removed section is handed back
 * through a shared holder, and analytics are optionally logged.
 */
package flipboard.sync;

import flipboard.io.Analytics;

import java.util.concurrent.atomic.AtomicReference;

final class RemoveSectionAction implements SectionAction {
	final SectionStore store;

	final String sectionId;
	final AtomicReference removedHolder;
	final boolean notifyListeners;

	RemoveSectionAction(SectionStore store, String sectionId,
		AtomicReference removedHolder, boolean notifyListeners) {
		this.store = store;
		this.sectionId = sectionId;
		this.removedHolder = removedHolder;
		this.notifyListeners = notifyListeners;
	}

	@Override
	public final boolean execute() {
		// Scans from the end, so with duplicate matches only the one at the highest index is
		// removed.
		for (int i = store.sections.size(); --i >= 0; ) {
			Section section = (Section) store.sections.get(i);
			if (!section.matchesId(sectionId)) {
				continue;
			}

			// Found a section to remove.
			long startTime = System.currentTimeMillis();
			// The section is reset before it leaves the list.
			section.reset();
			store.sections.remove(i);
			SectionStore.log.info("removed section: %s", section);

			// Remember the section that we removed.
			removedHolder.set(section);

			if (notifyListeners) {
				// The reported time covers only the reset and the removal.
				Analytics.logSectionEvent(null, "remove", System.currentTimeMillis() -
					startTime, null, section, null);
			}
			return true;
		}
		// No match leaves the list and the holder untouched and reports no change.
		return false;
	}
}
