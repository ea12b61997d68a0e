/*
 * Reports a share request's result through two callbacks, one carrying the reply and one the
 * failure text.
 */
package flipboard.sync;

import flipboard.json.EventParams;

/**
 * Outcome of a share, shorten-URL or source-magazine request: the whole reply on success, or the
 * error text. Called on the task's thread.
 */
public interface ShareListener {
    void onSuccess(EventParams result);

    void onError(String message);
}
