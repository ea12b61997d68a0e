/*
 * Holds one linked account's identity and credentials as plain public fields that JsonParser fills
 * by name.
 */
package flipboard.model;

/** A service account linked to the user, as the backend sends it. */
public class AccountInfo {
    public String service;
    public String username;
    public String serviceUserId;
    public String accessToken;
    public String email;
    public String tokenSecret;
    public String storageName;
    public String refreshToken;
}
