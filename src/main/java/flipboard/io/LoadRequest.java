/*
 * Ties a url to its cache file and fetches it once on LoaderRegistry's executor. The state starts
 * as Ready when the file already has bytes, so a cached image never reaches the network.
 * Otherwise, the first addObserver queues run, which downloads to a temporary file, renames it
 * into place and posts Ready or Failed to the observers. Queued requests are ordered by compareTo,
 * which puts higher priority first.
 */
package flipboard.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;

import flipboard.util.Observer;
import flipboard.util.Observable;

/**
 * One url handed out by LoaderRegistry.load, with its file in the image cache. The first listener
 * starts the fetch; a listener added when the request has ended hears its state at once. Each
 * load is matched by one release.
 */
public final class LoadRequest extends Observable implements Runnable, Comparable<LoadRequest> {
    final LoaderRegistry registry;
    final String key;
    final File file;
    /** Held under the registry's lock. */
    int refs;
    private int priority;
    /**
     * Set once, so a request is fetched at most once; after Failed it is not retried until the
     * registry forgets it and a new request is made.
     */
    private boolean queued;
    private LoadState state;

    LoadRequest(LoaderRegistry registry, String key, File file) {
        this.registry = registry;
        this.key = key;
        this.file = file;
        // An empty or missing file has length 0, so it counts as not cached.
        state = file.length() > 0 ? LoadState.Ready : LoadState.Loading;
    }

    public final String getKey() {
        return key;
    }

    public final synchronized boolean isLoaded() {
        return state == LoadState.Ready;
    }

    public final void release() {
        registry.release(this);
    }

    @Override
    public final synchronized void addObserver(Observer observer) {
        super.addObserver(observer);
        if (state != LoadState.Loading) {
            // An ended request answers at once, Failed included.
            observer.onEvent(this, state, null);
        } else if (!queued) {
            queued = true;
            if (observer instanceof AbstractLoadListener) {
                priority = ((AbstractLoadListener) observer).priority;
            }
            registry.executor.execute(this);
        }
    }

    @Override
    public final void run() {
        LoadState result = LoadState.Failed;
        HttpEntity entity = null;
        try {
            HttpGet get = new HttpGet(key);
            HttpResponse res = NetworkState.instance.execute(get, new BasicHttpContext());
            entity = res.getEntity();
            if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK && entity != null) {
                // written beside the cache file first, so a broken download never counts as cached
                File tmp = new File(file.getPath() + ".tmp");
                InputStream in = NetworkState.instance.openStream(get, res);
                OutputStream out = new FileOutputStream(tmp);
                try {
                    byte[] buf = new byte[8192];
                    int n;
                    // read returns -1 at the end of the stream, which ends the copy.
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    out.close();
                    in.close();
                }
                if (tmp.renameTo(file)) {
                    result = LoadState.Ready;
                }
            } else {
                LoaderRegistry.log.warning("image load failed: %s: %s", key, res.getStatusLine());
            }
        } catch (Exception e) {
            LoaderRegistry.log.warning("image load failed: %s: %s", key, e);
        } finally {
            // Releases the connection even on failure.
            EntityUtils.consumeQuietly(entity);
        }
        // State and event change together under the same lock addObserver holds, so a listener
        // added meanwhile gets either the posted event or the immediate answer.
        synchronized (this) {
            state = result;
            postEvent(result, null);
        }
    }

    @Override
    public final int compareTo(LoadRequest other) {
        // Priority 5 against 1 gives 1 - 5 = -4, so the 5 sorts first in the executor's priority
        // queue.
        return other.priority - priority;
    }
}
