/*
 * Persists one account for the store's user and keeps the in-memory cache in step. A cached
 * account with the same key is compared field by field. Identical data ends with no write and no
 * event, while changed data updates the existing row. An uncached account is inserted, and both
 * writes end with an ACCOUNT_ADDED dispatch.
 */
package flipboard.sync;

import android.content.ContentValues;

import flipboard.util.ObjectUtil;

final class SaveAccountTask extends DatabaseOperation {
	final SectionStore store;

	final Account account;

	SaveAccountTask(SectionStore store, Account account) {
		this.store = store;
		this.account = account;
	}

	@Override
	public final void perform() {
		ContentValues values = new ContentValues();
		values.put("uid", store.uid);
		// Column pairing mirrors the reads in LoadAccountsTask; change both together.
		values.put("service", account.username);
		values.put("serviceId", account.serviceUserId);
		values.put("name", account.accessToken);
		values.put("screenName", account.email);
		values.put("email", account.screenName);
		values.put("image", account.storageName);
		values.put("profile", account.profile);
		values.put("metaData", account.prefs.toBytes());

		Account existing = (Account) store.accounts.get(account.getKey());
		if (existing != null) {
			if (ObjectUtil.equal(existing.username, account.username)
				&& ObjectUtil.equal(existing.serviceUserId, account.serviceUserId)
				&& ObjectUtil.equal(existing.accessToken, account.accessToken)
				&& ObjectUtil.equal(existing.email, account.email)
				&& ObjectUtil.equal(existing.screenName, account.screenName)
				&& ObjectUtil.equal(existing.storageName, account.storageName)
				&& ObjectUtil.equal(existing.profile, account.profile)
				&& ObjectUtil.equal(existing.prefs, account.prefs)) {
				// Nothing changed.
				return;
			}
			// The cache entry is replaced by the new account object, which takes over the row id.
			update(values, "id = ?", new String[] { String.valueOf(existing.kind) });
			// Copying kind keeps the row id on the replacement object, so later updates and
			// deletes target the same row.
			account.kind = existing.kind;
			SectionStore.log.info("Updated account: %s:%s", account.username, existing.kind);
			// Update cache.
			store.accounts.put(account.getKey(), account);
		} else {
			// The insert result becomes the row id kept in kind.
			account.kind = insert(values);
			// Add to cache.
			store.accounts.put(account.getKey(), account);
		}

		// notify that account has been added.
		store.dispatch(SyncEvent.ACCOUNT_ADDED, account);
	}
}
