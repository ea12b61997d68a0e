/*
 * Passes a NetworkState event from whatever thread raised it to the activity's main thread, acting
 * as both the observer and the posted Runnable.
 */
package flipboard.activities;

/**
 * Registered with NetworkState while its activity is resumed: when the network comes back
 * (event Boolean.TRUE) it calls the activity's handleNetworkReconnect on the main thread.
 */
final class NetworkReconnectObserver implements flipboard.util.Observer, Runnable {
    final FlipboardActivity activity;

    NetworkReconnectObserver(FlipboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onEvent(Object sender, Object event, Object arg) {
        // Any other event, such as a lost connection, is ignored.
        if (Boolean.TRUE.equals(event)) {
            activity.runOnUiThread(this);
        }
    }

    @Override
    public void run() {
        // The foreground check is made again on the main thread because the activity may have gone
        // to the background between the event and this run.
        if (activity.isInForeground()) {
            activity.handleNetworkReconnect();
        }
    }
}
