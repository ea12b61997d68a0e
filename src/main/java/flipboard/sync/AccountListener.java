/*
 * Callback for the two account requests; exactly one of its methods is called per request.
 */
package flipboard.sync;

import flipboard.json.EventParams;

/**
 * Outcome of a sign-in or account creation. On success the store already has the new user id;
 * result is the server's reply (userid, username, realName, image...). Called on the task's thread.
 */
public interface AccountListener {
    void onSuccess(EventParams result);

    void onFailure(String message);
}
