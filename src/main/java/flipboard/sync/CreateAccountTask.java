/*
 * Creates a new account. createAccount stores the sign-up fields and listener, then starts the
 * thread, and getRequestUrl builds the create request from those fields.
 */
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

    final CreateAccountTask createAccount(String username, String password, String email, String realName, String image, AccountListener listener) {
        this.listener = listener;
        this.username = username;
        this.password = password;
        this.email = email;
        this.realName = realName;
        this.image = image;
        // start comes last because values written before Thread.start are visible to the new
        // thread.
        start();
        return this;
    }

    @Override
    protected final String getRequestUrl() {
        return apiService.buildUrl("/v1/flipboard/create", store, "username", username, "password", password, "email", email, "realName", realName, "image", image);
    }
}
