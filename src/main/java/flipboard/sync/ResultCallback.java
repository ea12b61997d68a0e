/*
 * Two-way outcome callback for social actions: an EventParams result on success, a message on
 * failure.
 */
package flipboard.sync;

import flipboard.json.EventParams;

/**
 * Outcome of a social action (like, reply, follow, save, flag, mark read, remove service). Called on
 * the task's thread.
 */
public interface ResultCallback {
    void onSuccess(EventParams result);

    void onFailure(String message);
}
