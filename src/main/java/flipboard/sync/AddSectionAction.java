/*
 * Inserts a section into the store's section list, always putting the cover stories section at
 * index 0.
 */
package flipboard.sync;

final class AddSectionAction implements SectionAction {
	final SectionStore store;

	final Section section;
	final int index;

	AddSectionAction(SectionStore store, Section section, int index) {
		this.store = store;
		this.section = section;
		this.index = index;
	}

	@Override
	public final boolean execute() {
		int i;
		// Keep the Cover Stories at the top.
		if (section == store.coverStories) {
			i = 0;
		} else {
			// Only a positive index is used as given; 0 or a negative index appends, so with 4
			// sections index 0 inserts at 4.
			i = index > 0 ? index : store.sections.size();
		}
		store.sections.add(i, section);
		return true;
	}
}
