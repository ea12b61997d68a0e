/*
 * Holds one service account: its credentials, identity fields and a preference store. It is built
 * either from an AccountInfo or, through fromReply, from a server reply map. The AccountInfo
 * constructors intern each text field and record the read-later flag in prefs. loadPreferences
 * copies that flag back into readLater, so readLater stays false until it is called. The getters
 * hand the token, email and storageName to SectionSource callers.
 */
package flipboard.sync;

import flipboard.json.TextUtil;
import flipboard.model.AccountInfo;
import flipboard.model.DbRecord;
import flipboard.util.Strings;

public final class Account extends DbRecord implements SectionSource {
    public boolean readLater;
    public String accessToken;
    public String tokenSecret;
    public String refreshToken;
    public String email;
    public String username;
    public int kind;
    public String storageName;
    public String serviceUserId;
    public String screenName;
    public String profile;
    /**
     * Preference store tied to this account. The read-later flag is kept here, and the readLater
     * field is only a copy loaded from it.
     */
    public final MetadataStore prefs = new MetadataStore(this);

    public Account() {
    }

    public Account(int k) {
        this();
        kind = k;
    }

    public Account(AccountInfo acc) {
        this(acc, false);
    }

    public Account(AccountInfo acc, boolean isRl) {
        this();
        username = TextUtil.intern(acc.username);
        serviceUserId = TextUtil.intern(acc.serviceUserId);
        accessToken = TextUtil.intern(acc.accessToken);
        email = TextUtil.intern(acc.email);
        tokenSecret = TextUtil.intern(acc.tokenSecret);
        storageName = TextUtil.intern(acc.storageName);
        refreshToken = TextUtil.intern(acc.refreshToken);
        // Written under the same key that loadPreferences reads. The readLater field itself is not
        // set by this constructor.
        prefs.put("isReadLaterService", Boolean.valueOf(isRl));
    }

    @Override
    public int getKind() {
        return kind;
    }

    @Override
    public String getStorageName() {
        // A fixed name shared by every account, unlike the storageName field, which getSettingsKey
        // returns.
        return "accounts";
    }

    @Override
    public void loadPreferences() {
        readLater = prefs.isEnabled("isReadLaterService");
    }

    /**
     * The account of a service the user signed in to, from the server's reply: username holds the
     * service id, screenName the name signed in with.
     */
    public static Account fromReply(String service, java.util.Map reply) {
        Account a = new Account();
        a.username = service;
        // Prefers serviceUserId and falls back to userid only when that key is absent. A key that
        // is present but mapped to null still yields null.
        a.serviceUserId = text(reply.containsKey("serviceUserId") ? reply.get("serviceUserId") : reply.get("userid"));
        a.accessToken = text(reply.get("accessToken"));
        a.email = text(reply.get("email"));
        a.screenName = text(reply.get("username"));
        a.profile = text(reply.containsKey("name") ? reply.get("name") : reply.get("realName"));
        return a;
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }

    public String getKey() {
        // For example, username "twitter" and serviceUserId "42" give "twitter:42". A null part
        // appears as the text "null".
        return username + ":" + serviceUserId;
    }

    @Override
    public String toString() {
        return Strings.format("Account[%s:%s: %s]", username, serviceUserId, email);
    }

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getSettingsKey() {
        return storageName;
    }

    @Override
    public int getAccountType() {
        // A constant for every Account, whatever its kind field holds.
        return 2;
    }
}
