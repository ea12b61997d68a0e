package flipboard.sync;

import java.util.Iterator;
import java.util.List;

final class UpdatePositionsAction implements SectionAction {
	final SectionStore store;

	final List sections;
	final List changed;

	UpdatePositionsAction(SectionStore store, List sections, List changed) {
		this.store = store;
		this.sections = sections;
		this.changed = changed;
	}

	@Override
	public final boolean execute() {
		int i = 0;

		// Assign ascending positions, from low to high.
		if (!((Section) sections.get(0)).isCoverStories()) {
			// Starting from position 1 leaves space at the top which may be
			// needed for the cover stories.
			i = 1;
		}
		// Positions become consecutive, e.g. three sections without cover stories get 1, 2, 3.
		// Only sections whose value differs go into changed.
		for (Iterator iterator = sections.iterator(); iterator.hasNext(); i++) {
			Section section = (Section) iterator.next();
			if (section.position != i) {
				section.position = i;
				changed.add(section);
			}
		}

		// startUpdate runs, and true is returned, only when some position changed.
		if (changed.size() > 0) {
			store.startUpdate();
			return true;
		} else {
			return false;
		}
	}
}
