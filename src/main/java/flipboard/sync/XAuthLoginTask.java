/*
 * Builds the login URL for an account that takes a username and password directly; execute stores
 * the credentials and callback and calls start().
 */
package flipboard.sync;

import flipboard.model.FeedSection;

/**
 * used for xAuth login flow.
 */
public final class XAuthLoginTask extends UrlTask {
    final ApiService api;

    FeedSection account;

    String username;

    String password;

    XAuthLoginTask(ApiService api, SectionStore s, FeedSection account) {
        super(api, s);
        this.api = api;
        this.account = account;
    }

    final XAuthLoginTask execute(String username, String password, UrlCallback callback) {
        this.callback = callback;
        this.username = username;
        this.password = password;
        start();
        return this;
    }

    @Override
    protected final String buildUrl() {
        // The account decides the name of the username parameter, falling back to "username" when
        // usernameKey is null.
        String accountId = account.usernameKey != null?account.usernameKey.toString() : "username";
        // An account with its own loginPath uses that path and sends only the two credentials;
        // otherwise xauthLogin also receives the account's loginService.
        if (account.loginPath != null) {
            return ApiService.makeUrl(api, "/" + account.loginPath.toString(), store,
                    new Object[]{accountId, username, "password", password});
        }
        return ApiService.makeUrl(api, "/v1/users/xauthLogin", store,
                new Object[] {accountId, username, "password", password, "loginService", account.loginService});
    }

}
