/*
 * Holds one service and its list of muted ids as tokens, filled from JSON by field name.
 */
package flipboard.model;

import java.util.List;

import flipboard.json.InternedString;

/** The muted authors of one service account. */
public class AccountState {
    public InternedString service;
    public List<InternedString> muted;
}
