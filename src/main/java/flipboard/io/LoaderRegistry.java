/*
 * Keeps a reference-counted map from url to LoadRequest, so callers loading the same url share one
 * request and one fetch. It also owns the executor those requests run on.
 */
package flipboard.io;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import flipboard.app.FlipboardApplication;
import flipboard.util.Log;

/**
 * Hands out one LoadRequest per url while it is in use, and fetches images over HTTP into the
 * app's cache directory ("images"), two at a time, higher priority first.
 */
public final class LoaderRegistry {
    public static final LoaderRegistry instance = new LoaderRegistry();
    static final Log log = Log.get("loader");

    /**
     * An unbounded priority queue never fills, so the pool never grows past its two core threads.
     * execute hands the request itself to the queue, which orders it by compareTo.
     */
    final ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
        @Override public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "image-loader");
            t.setDaemon(true);
            return t;
        }
    });
    private final Map<String, LoadRequest> requests = new HashMap<String, LoadRequest>();

    private LoaderRegistry() {
        // Lets both threads end after 30 idle seconds.
        executor.allowCoreThreadTimeOut(true);
    }

    public final synchronized LoadRequest load(String url) {
        LoadRequest req = requests.get(url);
        if (req == null) {
            File dir = new File(FlipboardApplication.instance.getCacheDir(), "images");
            dir.mkdirs();
            // A name-based UUID gives the same file name for the same url every time, so an image
            // fetched before is found again.
            req = new LoadRequest(this, url, new File(dir, UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString()));
            requests.put(url, req);
        }
        req.refs++;
        return req;
    }

    /** The last release forgets the request; its file stays cached. */
    final synchronized void release(LoadRequest req) {
        // Two loads of one url make refs 2; the first release leaves it mapped, and the second
        // removes it.
        if (--req.refs <= 0 && requests.get(req.key) == req) {
            requests.remove(req.key);
        }
    }
}
