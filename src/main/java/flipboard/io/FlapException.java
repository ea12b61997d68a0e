/*
 * Being an IOException, it passes through the IOException handlers callers already have.
 */
package flipboard.io;

import java.io.IOException;

/** A failed exchange with the backend (transport error or unusable reply). */
public class FlapException extends IOException {

    public FlapException(String message) {
        super(message);
    }

    public FlapException(String message, Throwable cause) {
        super(message, cause);
    }
}
