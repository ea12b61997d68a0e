/*
 * Fills the store's account cache from every ACCOUNTS row for the current uid, rebuilding each
 * account from its columns and its preferences blob and keying it by getKey.
 */
package flipboard.sync;

final class LoadAccountsTask extends DatabaseOperation {
	final SectionStore store;

	LoadAccountsTask(SectionStore store) {
		this.store = store;
	}

	@Override
	public final void perform() {
		query("SELECT * FROM ACCOUNTS where uid = ?", store.uid);
		while (cursor.moveToNext()) {
			Account account = new Account(getInt("id"));
			// The column-to-field pairing here must stay in step with SaveAccountTask, which
			// writes the same fields to the same columns.
			account.username = getString("service");
			account.serviceUserId = getString("serviceId");
			account.accessToken = getString("name");
			account.email = getString("screenName");
			account.screenName = getString("email");
			account.storageName = getString("image");
			account.profile = getString("profile");
			account.prefs.load(getBytes("metaData"));
			store.accounts.put(account.getKey(),
				account);
		}
	}
}
