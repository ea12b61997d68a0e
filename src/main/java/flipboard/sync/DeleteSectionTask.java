/*
 * Database operation that deletes the sections row whose id equals the numericId of a section held
 * in a shared reference.
 */
package flipboard.sync;

import java.util.concurrent.atomic.AtomicReference;

final class DeleteSectionTask extends DatabaseOperation {
	final SectionStore store;

	final AtomicReference sectionRef;

	DeleteSectionTask(SectionStore store, AtomicReference sectionRef) {
		this.store = store;
		this.sectionRef = sectionRef;
	}

	@Override
	public final void perform() {
		// The reference is read only when perform runs, so it must hold a Section by then.
		Section section = (Section) sectionRef.get();
		delete("id = ?", new String[] { String.valueOf(section.numericId) });
	}
}
