/*
 * Deletes each given account's database row, drops it from the store's cache and dispatches
 * ACCOUNT_REMOVED, one account at a time.
 */
package flipboard.sync;

import java.util.Iterator;
import java.util.List;

final class RemoveAccountsTask extends DatabaseOperation {
	final SectionStore store;

	final List accounts;

	RemoveAccountsTask(SectionStore store, List accounts) {
		this.store = store;
		this.accounts = accounts;
	}

	@Override
	public final void perform() {
		for (Iterator iterator = accounts.iterator(); iterator.hasNext(); ) {
			Account account = (Account) iterator.next();
			SectionStore.log.info("removing account: %s", account);
			// kind holds the row id that SaveAccountTask took from the insert or from the existing
			// row.
			delete("id = ?", new String[] { String.valueOf(account.kind) });
			store.accounts.remove(account.getKey());

			// notify that account has been removed.
			store.dispatch(SyncEvent.ACCOUNT_REMOVED, account);
		}
	}
}
