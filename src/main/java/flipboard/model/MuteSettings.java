/*
 * Holds the user's mutes: per-service AccountState entries, each with its muted authors, and a
 * flat list of muted source filters. find looks up or adds a service's entry.
 */
package flipboard.model;

import java.util.List;

import flipboard.json.InternedString;

/** What the user muted: authors per service account, and sources everywhere. */
public class MuteSettings {
    public List<AccountState> accounts;
    public List<InternedString> filters;

    /** The entry of a service, added when create is set and there is none. */
    public AccountState find(InternedString service, boolean create) {
        if (accounts != null) {
            for (AccountState a : accounts) {
                // The comparison handles nulls, so a null service matches an entry whose service
                // is null.
                if (a.service == null ? service == null : a.service.equals(service)) {
                    // A found entry always comes back with a non-null muted list, so callers can
                    // add to it or search it without a null check.
                    if (a.muted == null) {
                        a.muted = new java.util.ArrayList<InternedString>();
                    }
                    return a;
                }
            }
        }
        if (!create) {
            return null;
        }
        // When create is true, accounts must already be a list; UserState.mutes makes sure of this
        // before it calls find.
        AccountState a = new AccountState();
        a.service = service;
        a.muted = new java.util.ArrayList<InternedString>();
        accounts.add(a);
        return a;
    }
}
