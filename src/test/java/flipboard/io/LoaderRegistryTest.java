/*
 * Checks that LoaderRegistry fetches from the local backend, reports load states to observers,
 * keeps a successful result cached for later requests and keeps nothing after a failure. The
 * listener records every state it is sent, and await polls that record until the wanted state
 * shows up.
 */
package flipboard.io;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import flipboard.Await;
import flipboard.app.LocalBackendApp;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class LoaderRegistryTest {
    /**
     * A copy-on-write list lets Await read it while load events may arrive from other threads.
     */
    final List<Object> states = new CopyOnWriteArrayList<>();
    final AbstractLoadListener listener = new AbstractLoadListener() {
        @Override
        public void onEvent(Object sender, Object state, Object arg) {
            states.add(state);
        }
    };

    static LoadRequest load(String path) {
        return LoaderRegistry.instance.load(LocalBackendApp.backend.baseUrl + path);
    }

    /**
     * Loads the path, clears the record, then observes, and waits until the given state has been
     * reported.
     */
    LoadRequest await(String path, LoadState state) throws Exception {
        LoadRequest req = load(path);
        states.clear();
        req.addObserver(listener);
        Await.until(path, () -> states.contains(state));
        return req;
    }

    @Test
    public void fetchesAnImageOnceAndKeepsItCached() throws Exception {
        // A nanoTime path cannot already be cached by an earlier test.
        String path = "/images/r" + System.nanoTime() + ".png";
        LoadRequest req = load(path);
        // A second load of the same URL while the first request is still held returns the very
        // same request.
        assertSame(req, await(path, LoadState.Ready));
        req.release();
        CachedImage image = ImageFactory.instance.create(req);
        // The image decoded from the released request has the served size of 480 by 320.
        assertEquals(480, image.getWidth());
        assertEquals(320, image.getHeight());
        image.release();
        LoadRequest again = load(path);
        // Once released, a new load gives a new request that is already loaded from the cache.
        assertNotSame(req, again);
        assertTrue(again.isLoaded());
        again.release();
    }

    @Test
    public void aFailedLoadCachesNothing() throws Exception {
        String path = "/nothing/" + System.nanoTime();
        // After a failed load, a new request for the same path is not loaded.
        await(path, LoadState.Failed).release();
        LoadRequest again = load(path);
        assertFalse(again.isLoaded());
        again.release();
    }
}
