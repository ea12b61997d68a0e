/*
 * Checks how SectionStore reconciles a local put with the server's revision. A put based on a
 * stale revision is dropped for the server state when its timestamp is older, and reapplied on top
 * of the server revision when it is newer. A change saved while offline is held with syncNeeded
 * set and put once the connection returns. signedIn gives the shared store a new user id, and
 * setOnline drives Robolectric's ConnectivityManager shadow.
 */
package flipboard.sync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;

import flipboard.Await;
import flipboard.io.NetworkState;
import flipboard.model.SectionSnapshot;
import flipboard.model.UserState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StateSyncRuleTest {
    static SectionStore signedIn() {
        SectionStore store = AppState.instance.getSectionStore();
        // With a fresh id on each call, the server is unlikely to hold state for this user from an
        // earlier test.
        store.setUserId(String.valueOf(5000000 + System.nanoTime() % 100000000));
        return store;
    }

    @Test
    public void stalePutOlderThanServerTakesTheServerState() throws Exception {
        SectionStore store = signedIn();
        // Another device moves the server from revision 0 to 1 with a "tech" section.
        StoreJobTest.putFromOtherDevice(store, 0, "tech");
        store.loadState();
        // A timestamp of 1000 ms after the epoch is older than the other device's put, so the
        // server state wins: revision 1, "tech" present and nothing left to sync.
        store.saveState(store.pendingState, 1000L, true);
        Await.until("server state merged", () -> store.getSection("tech") != null);
        assertEquals(1, store.state.getRevision());
        assertEquals(0L, store.syncNeeded);
    }

    @Test
    public void stalePutNewerThanServerIsPutAgainOnTheServerRevision() throws Exception {
        SectionStore store = signedIn();
        StoreJobTest.putFromOtherDevice(store, 0, "tech");
        store.loadState();
        // A timestamp of now is newer than the server's, so the local state is put again on
        // revision 1, making revision 2 without "tech".
        store.saveState(store.pendingState, System.currentTimeMillis(), true);
        Await.until("put again", () -> store.state.getRevision() == 2);
        assertNull(store.getSection("tech"));
        StoreJobTest.Reply reply = new StoreJobTest.Reply();
        // The server state is read directly to confirm it holds only the local COVER_STORIES
        // section.
        AppState.instance.getSectionSource().getState(store, 0, reply);
        List<SectionSnapshot> onServer = ((UserState) reply.await()).state.data.sections;
        assertEquals(1, onServer.size());
        assertEquals(SectionStore.COVER_STORIES, onServer.get(0).id.toString());
    }

    public static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(online ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // NetworkState must see the change at once, so the steps that follow run with the intended
        // connectivity.
        assertEquals(online, NetworkState.instance.isConnected());
    }

    @Test
    public void changeMadeOfflineIsPutOnReconnect() throws Exception {
        SectionStore store = signedIn();
        setOnline(false);
        try {
            store.saveState();
            // After background work settles, revision 0 and a nonzero syncNeeded show the put was
            // deferred, not sent.
            Await.settle();
            assertEquals(0, store.state.getRevision());
            assertTrue(store.syncNeeded > 0);
        } finally {
            // Restoring the connection in finally keeps later code from running offline even if an
            // assert fails.
            setOnline(true);
        }
        // Nothing but the reconnect triggers this put.
        Await.until("put on reconnect", () -> store.state.getRevision() == 1);
    }
}
