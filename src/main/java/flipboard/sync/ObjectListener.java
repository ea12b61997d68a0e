/*
 * Receives either a single result object or an error message; SocialStateTask reports through it.
 */
package flipboard.sync;

public interface ObjectListener {
    void onObject(Object object);

    void onError(String error);
}
