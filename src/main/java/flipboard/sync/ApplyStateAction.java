/*
 * Section action that applies an account state and filter to the store's current state and returns
 * whether it changed; store.state must be non-null when execute runs.
 */
package flipboard.sync;

import flipboard.json.InternedString;
import flipboard.model.AccountState;

final class ApplyStateAction implements SectionAction {
	final SectionStore store;

	final AccountState account;
	final InternedString filter;

	ApplyStateAction(SectionStore store, AccountState accountState,
		InternedString filter) {
		this.store = store;
		this.account = accountState;
		this.filter = filter;
	}

	@Override
	public final boolean execute() {
		return store.state.applyState(account, filter);
	}
}
