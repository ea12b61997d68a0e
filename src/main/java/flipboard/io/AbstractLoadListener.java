/*
 * Only the listener whose addObserver starts a fetch sets its priority; later listeners of the
 * same request change nothing.
 */
package flipboard.io;

import flipboard.util.Observer;

/**
 * Listener of LoadRequests: onEvent gets the request as sender and its LoadState. The priority
 * orders the fetches it starts, higher first.
 */
public abstract class AbstractLoadListener implements Observer {
    int priority;

    public final void setPriority(int priority) {
        this.priority = priority;
    }
}
