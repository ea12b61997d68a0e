/*
 * Checks SectionStore persistence and its sync job. Sections, a move, an account and a mute filter
 * must survive a restart. A local change is put to the server on the timer, and a newer revision
 * from another device is merged back. Logout must wipe the user's rows in the accounts, sections
 * and userstate tables and finish open screens. ids, account, Reply and putFromOtherDevice are
 * shared with the other sync tests.
 */
package flipboard.sync;

import android.app.Application;
import android.database.Cursor;

import flipboard.Await;
import flipboard.activities.AboutActivity;
import flipboard.json.InternedString;
import flipboard.model.UserState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoreJobTest {
    static List<String> ids(SectionStore store) {
        List<String> ids = new ArrayList<String>();
        // sections is untyped, so each entry is cast to Section to read its id.
        for (Object o : store.sections) {
            ids.add(((Section) o).sectionId);
        }
        return ids;
    }

    static Account account(String service, String name) {
        Account a = new Account();
        // The service name goes in username; getAccount(service) later finds the account by that
        // value.
        a.username = service;
        a.serviceUserId = "42";
        a.screenName = name;
        return a;
    }

    /**
     * Turns the callback listener into a blocking wait. value is volatile so the polling thread
     * sees what the callback thread wrote. onError stores the message string, so a caller that
     * casts the reply to UserState fails with a ClassCastException when the call errored.
     */
    static final class Reply implements ObjectListener {
        volatile Object value;

        public void onObject(Object o) {
            value = o;
        }

        public void onError(String e) {
            value = e;
        }

        Object await() throws Exception {
            // A null passed to onObject looks the same as no reply at all.
            Await.until("reply", () -> value != null);
            return value;
        }
    }

    /** Puts a state listing sectionIds on top of revision, as another device of the user would. */
    static UserState putFromOtherDevice(SectionStore store, int revision, String... sectionIds) throws Exception {
        UserState s = new UserState();
        s.getData().sections = new ArrayList();
        for (String id : sectionIds) {
            // Each id serves as both section id and title, with the "flipboard" service.
            s.getData().sections.add(new Section(id, id, "flipboard", null).toSnapshot());
        }
        Reply reply = new Reply();
        // The state is serialised to UTF-8 JSON and put with revision as its base, so it lands as
        // revision + 1.
        AppState.instance.getSectionSource().putState(store, new String(s.toBytes(), "UTF-8"), revision, reply);
        return (UserState) reply.await();
    }

    @Test
    public void sectionsMovesAccountsAndStateSurviveRestart() {
        SectionStore store = AppState.instance.getSectionStore();
        for (String id : new String[] {"news", "tech", "sports"}) {
            store.addSection(new Section(id, id, "flipboard", null), true);
        }
        // The order is COVER_STORIES, news, tech, sports; moving index 3 to 1 gives COVER_STORIES,
        // sports, news, tech, as checked after the restart.
        store.moveSection(3, 1);
        store.saveAccount(account("twitter", "rayreader"));
        assertTrue(store.applyFilter(InternedString.of("spam.example.com")));
        // The user id is set after the other changes and must survive the restart too.
        String uid = String.valueOf(4000000 + System.nanoTime() % 100000000);
        store.setUserId(uid);

        SectionStore again = StoreRuleTest.restart();
        assertEquals(uid, again.uid);
        assertEquals(Arrays.asList(SectionStore.COVER_STORIES, "sports", "news", "tech"), ids(again));
        assertEquals("rayreader", again.getAccount("twitter").screenName);
        assertTrue(again.getUserData().muteSettings.filters.contains(InternedString.of("spam.example.com")));
    }

    @Test
    public void changeIsPutOnTheTimerAndNewerServerRevisionMergedBack() throws Exception {
        SectionStore store = AppState.instance.getSectionStore();
        Section news = store.addSection(new Section("news", "News", "flipboard", null), true);
        news.startUpdate();
        // The put is done once a user id exists and the revision has left 0.
        Await.until("state put", () -> store.hasUserId() && store.state.getRevision() > 0);
        int revision = store.state.getRevision();

        // Another device builds on the current revision, so the server moves to revision + 1 with
        // news and tech.
        assertTrue(putFromOtherDevice(store, revision, "news", "tech").succeeded);
        // A further update runs the job that fetches the newer revision and merges it in.
        news.startUpdate();
        Await.until("server state merged", () -> store.getSection("tech") != null);
        assertEquals(revision + 1, store.state.getRevision());
        assertEquals(Arrays.asList(SectionStore.COVER_STORIES, "news", "tech"), ids(store));
        store.removeSection("tech");
        // The removal is put as revision + 2, leaving two sections on the server: COVER_STORIES
        // and news.
        Await.until("removal put", () -> store.state.getRevision() == revision + 2);
        assertEquals(2, store.state.state.data.sections.size());
    }

    @Test
    public void logoutWipesTheUsersRowsAndClosesScreens() throws Exception {
        SectionStore store = AppState.instance.getSectionStore();
        String uid = String.valueOf(3000000 + System.nanoTime() % 100000000);
        store.setUserId(uid);
        store.addSection(new Section("news", "News", "flipboard", null), true);
        store.saveAccount(account("twitter", "rayreader"));
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

        AppState.instance.logout(activity);
        Await.settle();
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("flipboard.app.LOGOUT", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(activity.isFinishing());
        // Logout replaces the store, so a fresh one is fetched; it must be signed out and empty.
        SectionStore fresh = AppState.instance.getSectionStore();
        assertFalse(fresh.isSignedIn());
        assertNull(fresh.getSection("news"));
        assertNull(fresh.getAccount("twitter"));
        for (String table : new String[] {"accounts", "sections", "userstate"}) {
            // The uid is bound as an argument; the table name comes only from the fixed list
            // above.
            Cursor c = AppState.database.helper.getReadableDatabase().rawQuery("SELECT id FROM " + table + " WHERE uid = ?", new String[] {uid});
            assertEquals(table, 0, c.getCount());
            c.close();
        }
    }
}
