package flipboard.sync;

/**
 * Declares nothing beyond ObjectListener, so that interface's contract applies unchanged.
 */
public interface FlapListener extends ObjectListener {
}
