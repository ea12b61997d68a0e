/*
 * Checks SectionStore's local rules. Moves, removals and adds keep the sections in order with
 * consecutive positions, and the order survives a restart. A flag change is written at once when
 * the section's row exists, and left dirty when it does not. Saving an account fires ACCOUNT_ADDED
 * only when something changed, and each change reaches the stored row. restart closes the shared
 * database and builds a new AppState, so the store is read back from disk.
 */
package flipboard.sync;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class StoreRuleTest {
    static SectionStore restart() {
        // Closing first makes the new AppState reopen the database and see only what was written.
        AppState.database.close();
        return new AppState(RuntimeEnvironment.getApplication()).getSectionStore();
    }

    static List<Integer> positions(SectionStore store) {
        List<Integer> p = new ArrayList<Integer>();
        for (Object o : store.sections) {
            p.add(((Section) o).position);
        }
        return p;
    }

    @Test
    public void movesRemovesAndAddsKeepConsecutivePositions() {
        SectionStore store = AppState.instance.getSectionStore();
        for (String id : new String[] {"a", "b", "c"}) {
            store.addSection(new Section(id, id, "flipboard", null), true);
        }
        // COVER_STORIES, a, b, c becomes COVER_STORIES, b, c, a. Removing c and adding d then
        // gives the order asserted below.
        store.moveSection(1, 3);
        assertTrue(store.removeSection("c"));
        store.addSection(new Section("d", "d", "flipboard", null), true);
        List<String> order = Arrays.asList(SectionStore.COVER_STORIES, "b", "a", "d");
        assertEquals(order, StoreJobTest.ids(store));
        assertEquals(Arrays.asList(0, 1, 2, 3), positions(store));
        // Moving a to index 0 gives a, COVER_STORIES, b, d; the positions then read 1 to 4, and
        // the restart confirms the order was saved.
        store.moveSection(2, 0);
        assertEquals(Arrays.asList(1, 2, 3, 4), positions(store));

        SectionStore again = restart();
        assertEquals(Arrays.asList("a", SectionStore.COVER_STORIES, "b", "d"), StoreJobTest.ids(again));
    }

    @Test
    public void flagsAreWrittenOnlyWhenChangedAndTheRowExists() {
        SectionStore store = AppState.instance.getSectionStore();
        Section news = store.addSection(new Section("news", "News", "flipboard", null), true);
        news.markAsPlaceHolder();
        // news already has a row, so the placeholder flag is written at once and meta is clean;
        // the unsaved section stays dirty.
        assertFalse(news.meta.isDirty());
        Section unsaved = new Section("tech", "Tech", "flipboard", null);
        unsaved.markAsPlaceHolder();
        assertTrue(unsaved.meta.isDirty());

        final List<Object> events = Collections.synchronizedList(new ArrayList<Object>());
        // Only ACCOUNT_ADDED is recorded, in a synchronized list so events delivered on another
        // thread are safe to add.
        store.addObserver((sender, event, arg) -> {
            if (event == SyncEvent.ACCOUNT_ADDED) {
                events.add(arg);
            }
        });
        store.saveAccount(StoreJobTest.account("readlater", "saver"));
        // An identical second save fires no event, so the count stays at 1.
        store.saveAccount(StoreJobTest.account("readlater", "saver"));
        assertEquals(1, events.size());
        Account later = StoreJobTest.account("readlater", "saver");
        // A changed pref counts as a change and fires again.
        later.prefs.put("isReadLaterService", true);
        store.saveAccount(later);
        assertEquals(2, events.size());
        Account renamed = StoreJobTest.account("readlater", "saver2");
        renamed.prefs.put("isReadLaterService", true);
        store.saveAccount(renamed);

        SectionStore again = restart();
        // The placeholder flag written earlier leaves news unsubscribed after the restart.
        assertFalse(again.getSection("news").isSubscribed());
        assertTrue(again.getAccount("readlater").readLater);
        assertEquals("a second change reaches the row too", "saver2", again.getAccount("readlater").screenName);
        again.removeAccounts(Arrays.asList(again.getAccount("readlater")));
        assertNull(restart().getAccount("readlater"));
    }
}
