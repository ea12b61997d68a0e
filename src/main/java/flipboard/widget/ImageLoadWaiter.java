/*
 * Lets one thread block until a batch of image loads settles. The count starts at one per map
 * entry. Ready stores the created image under the request key, and any later state releases the
 * request; both lower the count and notify the waiter. Both paths share this object's monitor with
 * waitForLoads.
 */
package flipboard.widget;

import flipboard.io.AbstractLoadListener;
import flipboard.io.CachedImage;
import flipboard.io.ImageFactory;
import flipboard.io.LoadRequest;
import flipboard.io.LoadState;
import flipboard.io.NetworkState;

import java.util.Map;

final class ImageLoadWaiter extends AbstractLoadListener {
    final FlipboardWidget widget;
    final Map<String, CachedImage> images;
    int pendingCount;

    ImageLoadWaiter(FlipboardWidget widget, Map<String, CachedImage> images) {
        this.widget = widget;
        this.images = images;
        pendingCount = images.size();
    }

    @Override
    public final void onEvent(Object sender, Object event, Object arg) {
        LoadRequest req = (LoadRequest)sender;
        LoadState state = (LoadState)event;
        onLoadState(req, state);
    }

    private synchronized void onLoadState(LoadRequest req, LoadState state) {
        switch (state) {
            case Ready:
                images.put(req.getKey(), ImageFactory.instance.create(req));
                pendingCount--;
                notify();
                break;
            default:
                // any state past Ready ends the load without an image
                if (state.ordinal() > LoadState.Ready.ordinal()) {
                    req.release();
                    pendingCount--;
                    notify();
                }
                break;
        }
    }

    final synchronized void waitForLoads() {
        try {
            long deadline = System.currentTimeMillis() + 20000;
            // Gives up after 20 seconds or as soon as the device is offline, leaving unfinished
            // URLs null; the one-second wait rechecks both conditions even without a notify.
            while (pendingCount > 0 && System.currentTimeMillis() < deadline && NetworkState.instance.isOnline()) {
                wait(1000);
            }
        } catch (InterruptedException e) {
            FlipboardWidget.log.error(e);
        }
    }
}
