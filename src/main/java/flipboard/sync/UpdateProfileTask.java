/*
 * Updates the account's display name and image. execute stores the two values and the inherited
 * callback and calls start(), and buildUrl turns the values into an updateAccountProfile request
 * URL.
 */
package flipboard.sync;

public final class UpdateProfileTask extends UrlTask {
    final ApiService api;

    /** the full name we're setting */
    String realName;

    /** the image url we're setting */
    String image;

    UpdateProfileTask(ApiService api, SectionStore s) {
        super(api, s);
        this.api = api;
    }

    /**
     * Every field is set before start(), since buildUrl reads them.
     */
    final UpdateProfileTask execute(String realName, String image, UrlCallback callback) {
        this.callback = callback;
        this.realName = realName;
        this.image = image;
        start();
        return this;
    }

    @Override
    protected final String buildUrl() {
        return ApiService.makeUrl(api, "/v1/flipboard/updateAccountProfile", store,
                new Object[] {
                        "realName", realName,
                        "image", image,
                });
    }

}
