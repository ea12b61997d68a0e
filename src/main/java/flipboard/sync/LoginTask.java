/*
 * Signs in with a username and password. login stores them with the listener and starts the
 * thread, and getRequestUrl builds the login request.
 */
package flipboard.sync;

final class LoginTask extends AccountRequestTask {
    String username;
    String password;
    boolean forgetCurrentAccount;
    boolean migrateCurrentAccount;

    LoginTask(ApiService apiService, SectionStore store) {
        super(apiService, store);
    }

    final LoginTask login(String username, String password, boolean forget, AccountListener listener) {
        this.listener = listener;
        this.username = username;
        this.password = password;
        forgetCurrentAccount = forget;
        // login always clears the migrate flag, so on this path only forgetCurrentAccount can add
        // an extra parameter.
        migrateCurrentAccount = false;
        start();
        return this;
    }

    @Override
    protected final String getRequestUrl() {
        String url = apiService.buildUrl("/v1/flipboard/login", store, "username", username, "password", password);
        // Flags are appended as raw query text after buildUrl's result. For example, forget true
        // adds &forgetCurrentAccount=true.
        if (forgetCurrentAccount) {
            url += "&forgetCurrentAccount=true";
        }
        if (migrateCurrentAccount) {
            url += "&migrateCurrentAccount=true";
        }
        return url;
    }
}
