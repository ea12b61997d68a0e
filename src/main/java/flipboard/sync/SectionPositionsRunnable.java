/*
 * Runnable that saves the positions of its section list in one database transaction on the
 * sections table through SavePositionsTask.
 */
package flipboard.sync;

import java.util.List;

final class SectionPositionsRunnable implements Runnable {
	final SectionStore store;

	final List sections;

	SectionPositionsRunnable(SectionStore store, List sections) {
		this.store = store;
		this.sections = sections;
	}

	@Override
	public final void run() {
		AppState.database.transaction("sections", new SavePositionsTask(this));
	}
}
