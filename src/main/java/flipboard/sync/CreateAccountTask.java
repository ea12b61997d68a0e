package flipboard.sync;

public final class CreateAccountTask extends AccountRequestTask {
    String username;
    String password;
    String email;
    String realName;
    String image;

    CreateAccountTask(ApiService apiService, SectionStore store) {
        super(apiService, store);
    }

    /**
     * Fields are set before start() because execute reads them on the new thread. Returns this for
     * chaining.
     */
    final CreateAccountTask createAccount(String u, String p, String e, String rn, String i, AccountListener s) {
        listener = s;
        username = u;
        password = p;
        email = e;
        realName = rn;
        image = i;
        start();
        return this;
    }

    @Override
    protected final String getRequestUrl() {
        // All five values are passed to buildUrl for the create endpoint.
        return apiService.buildUrl("/v1/flipboard/create", store, "username", username, "password", password, "email", email, "realName", realName, "image", image);
    }
}
