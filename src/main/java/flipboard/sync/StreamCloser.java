/*
 * Runnable that closes an ObjectLineStream off the caller's thread, as scheduled by closeAsync; a
 * failure to close is logged as a warning and not rethrown.
 */
package flipboard.sync;

import java.io.IOException;

final class StreamCloser implements Runnable {
    final ObjectLineStream stream;

    StreamCloser(ObjectLineStream stream) {
        this.stream = stream;
    }

    @Override
    public final void run() {
        try {
            stream.close();
        } catch (IOException e) {
            ApiService.log.warning("error closing stream: %-E", e);
        }
    }

}
