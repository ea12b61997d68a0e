/*
 * Reports an upload's result through two callbacks, one carrying the reply and one the failure
 * text.
 */
package flipboard.sync;

import flipboard.json.EventParams;

/**
 * Outcome of an avatar or image upload: the whole reply on success, or the error text. Called on
 * the task's thread.
 */
public interface UploadCallback {
    void onSuccess(EventParams result);

    void onError(String message);
}
