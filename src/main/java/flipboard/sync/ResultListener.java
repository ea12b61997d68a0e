/*
 * Outcome callback: onResult says whether anything changed, and onError carries a message.
 */
package flipboard.sync;

public interface ResultListener {
    void onResult(boolean changed);

    void onError(String error);
}
