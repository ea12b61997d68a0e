/*
 * A Timer on a daemon thread whose cancel() only logs an error, so cancel() never stops the timer
 * or its scheduled tasks.
 */
package flipboard.sync;

import java.util.Timer;

final class SharedTimer extends Timer {
    final AppState owner;

    SharedTimer(AppState owner) {
        // daemon thread
        super(true);
        this.owner = owner;
    }

    @Override
    public final void cancel() {
        AppState.log.error("It is an error to cancel this shared timer, dudes: %T", 0);
    }
}
