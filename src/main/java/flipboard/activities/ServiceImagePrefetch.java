/*
 * Warms the image cache for one feed section's image on the calling thread. It asks the loader
 * registry for a request, runs it only when the image is not yet loaded, and always releases the
 * request afterwards.
 */
package flipboard.activities;

import flipboard.io.LoadRequest;
import flipboard.io.LoaderRegistry;
import flipboard.model.FeedSection;

/** Runs in the background: fetches the service's image into the image cache, unless it is there. */
final class ServiceImagePrefetch implements Runnable {
    final FeedSection feedSection;

    ServiceImagePrefetch(FeedActivity activity, FeedSection feedSection) {
        this.feedSection = feedSection;
    }

    @Override
    public void run() {
        // The registry hands out a request that must be released once used.
        LoadRequest request = LoaderRegistry.instance.load(feedSection.imageUrl);
        if (!request.isLoaded()) {
            // Runs the load synchronously on the current thread, so this belongs on a background
            // thread.
            request.run();
        }
        request.release();
    }
}
