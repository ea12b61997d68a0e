/*
 * Section action that applies a filter to the store's current state; execute returns that state's
 * own report of whether anything changed.
 */
package flipboard.sync;

import flipboard.json.InternedString;

final class ApplyFilterAction implements SectionAction {
	final SectionStore store;

	final InternedString filter;

	ApplyFilterAction(SectionStore store, InternedString filter) {
		this.store = store;
		this.filter = filter;
	}

	@Override
	public final boolean execute() {
		return store.state.applyFilter(filter);
	}
}
