package flipboard.sync;

import flipboard.json.FeedItem;

final class ApplyFilterAction implements SectionAction {
	// Outgoing link
	final SectionStore store;

	// Miscellaneous fields
	final FeedItem filter;

	ApplyFilterAction(SectionStore store, FeedItem filter) {
		this.store = store;
		this.filter = filter;
	}

	@Override
	public final boolean execute() {
		// Delegates to the store's state and reports whether it changed.
		return store.state.applyFilter(filter);
	}
}
