/*
 * Reports a URL request's result through two callbacks, one carrying the reply and one the failure
 * text.
 */
package flipboard.sync;

import flipboard.json.EventParams;

/**
 * Outcome of a UrlTask (service xAuth login, profile update): the server's reply, or the error
 * text. Called on the task's thread.
 */
public interface UrlCallback {
    void onSuccess(EventParams result);

    void onFailure(String message);
}
