/*
 * Moves one section from one list index to another, then re-sorts the whole list through the
 * store.
 */
package flipboard.sync;

final class MoveSectionAction implements SectionAction {
	final SectionStore store;

	final int fromIndex;
	final int toIndex;

	MoveSectionAction(SectionStore store, int fromIndex, int toIndex) {
		this.store = store;
		this.fromIndex = fromIndex;
		this.toIndex = toIndex;
	}

	@Override
	public final boolean execute() {
		Section section = (Section) store.sections.remove(fromIndex);
		// toIndex counts after the removal: moving 0 to 2 in [A,B,C] gives [B,C,A].
		store.sections.add(toIndex, section);

		store.sortSections(store.sections, true);
		return true;
	}
}
