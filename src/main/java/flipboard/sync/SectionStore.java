/*
 * Keeps the user's sections, linked accounts and synced user state in memory and mirrors every
 * change into the sections, accounts and userstate tables through DatabaseManager transactions. A
 * mutation takes lock, runs a SectionAction and writes rows. It then calls startUpdate, which
 * records syncNeeded, persists it and reschedules a SyncTimerTask on the app timer, cancelling the
 * previous task. Puts go through loadState or saveState, which attach snapshots of the sections,
 * and PutStateCallback and GetStateCallback report back. mergeState adopts a newer server state
 * and rebuilds the section list through applySections. load() must run before anything is synced.
 */
package flipboard.sync;

import android.content.ContentValues;

import flipboard.json.EventParams;
import flipboard.json.InternedString;
import flipboard.json.JsonSerializer;
import flipboard.model.AccountState;
import flipboard.model.FeedItem2;
import flipboard.model.SectionSnapshot;
import flipboard.model.UserState;
import flipboard.util.Log;
import flipboard.util.Observer;
import flipboard.util.Observable;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The user's store: sections (cover stories first), linked service accounts and the user state,
 * kept in the database and put to the server on the shared timer. Observers get SyncEvents.
 * Changes go through the SectionActions and DatabaseOperations of this package.
 */
public final class SectionStore extends Observable implements Observer, ResultCallback {
    static final Log log = AppState.log;
    /**
     * Section id of the default section that load() creates when no cover-stories section came
     * from the database.
     */
    static final String COVER_STORIES = "auth/flipboard/coverstories";
    /** How long a change waits for more before it is put to the server. */
    static final long SYNC_DELAY = 2000L;

    final AppState app;
    /** The user id; "0" until the server gives one. */
    public volatile String uid;
    /**
     * A CopyOnWriteArrayList, so loops elsewhere iterate a snapshot and tolerate concurrent adds
     * and removes without taking lock.
     */
    public final List sections = new CopyOnWriteArrayList();
    public Section coverStories;
    /** Linked service accounts by Account.getKey(). */
    public final Map accounts = new ConcurrentHashMap();
    /** The state last agreed with the server (its revision in serverState). */
    public volatile UserState state;
    /** The state to put next, built by loadState. */
    public UserState pendingState;
    /** When the unsent change was made (ms), 0 when there is none. */
    public volatile long syncNeeded;
    public SyncTimerTask syncTimer;
    /**
     * Held by section changes, sync scheduling and state merges so that they do not interleave;
     * several database transactions run while it is held.
     */
    public final Object lock = new Object();
    /** The section an item is to be posted to once the user has logged in. */
    public volatile String pendingSectionId;
    public volatile boolean loading;
    /**
     * False until load() finishes and again after close(). While false, delayed syncs are dropped,
     * puts only record their time, and server revisions are ignored.
     */
    private volatile boolean active;
    private String statusMsg;
    private int userRevision;

    SectionStore(AppState app, String uid) {
        this.app = app;
        this.uid = uid;
        state = newState();
    }

    private static UserState newState() {
        UserState s = new UserState();
        s.serverState = new UserState.ServerState();
        return s;
    }

    // ---- loading

    /** Reads the user's sections, accounts and state from the database. */
    void load() {
        // Sections and accounts load first, the sections are ordered by stored position, and only
        // then does the userstate row restore the state and any pending syncNeeded that resumeSync
        // acts on.
        AppState.database.transaction("sections", new LoadSectionsTask(this));
        AppState.database.transaction("accounts", new LoadAccountsTask(this));
        // false means sort by the stored positions rather than renumber from the current order.
        sortSections(sections, false);
        AppState.database.transaction("userstate", new UserStateRow(this, false));
        // active is still false here, so the startUpdate inside addSection returns without
        // scheduling a sync for the new cover-stories section.
        if (coverStories == null) {
            coverStories = new Section(COVER_STORIES, "Cover Stories", "flipboard", null);
            addSection(coverStories, false);
        }
        // Set only now, so resumeSync can schedule and later changes get synced.
        active = true;
        // A change recorded before the restart is sent at once.
        resumeSync();
    }

    /** Reads (or creates) the userstate row of the user, or writes the state into it. */
    static final class UserStateRow extends DatabaseOperation {
        final SectionStore store;
        final boolean write;

        UserStateRow(SectionStore store, boolean write) {
            this.store = store;
            this.write = write;
        }

        @Override
        public void perform() {
            if (write) {
                ContentValues values = new ContentValues();
                values.put("state", store.state.toBytes());
                // Only the state column is written. If the user has no row, update changes
                // nothing; the row is created by the read path.
                update(values, "uid = ?", new String[] {store.uid});
                return;
            }
            query("SELECT state, syncNeeded FROM userstate WHERE uid = ?", store.uid);
            if (cursor.moveToFirst()) {
                byte[] bytes = getBytes("state");
                if (bytes != null) {
                    // A NULL state column keeps the in-memory default state.
                    store.state.load(bytes);
                }
                // The column holds whole seconds; for example, 5 becomes 5000 ms.
                store.syncNeeded = getInt("syncNeeded") * 1000L;
            } else {
                // When the user has no row yet, one is created with the current state, and
                // syncNeeded keeps its in-memory value.
                ContentValues values = new ContentValues();
                values.put("uid", store.uid);
                values.put("state", store.state.toBytes());
                insert(values);
            }
        }
    }

    /** Moves the user's rows to a new user id (from the server or a sign-in). */
    public void setUserId(String newUid) {
        // A null or unchanged id does nothing.
        if (newUid == null || newUid.equals(uid)) {
            return;
        }
        final String old = uid;
        // Section rows move through UpdateUserTask, and the accounts and userstate rows are moved
        // from the old uid to the new one below, each in its own transaction, so a failure in one
        // does not undo the others.
        AppState.database.transaction("sections", new UpdateUserTask(this, newUid));
        final ContentValues values = new ContentValues();
        values.put("uid", newUid);
        for (String table : new String[] {"accounts", "userstate"}) {
            AppState.database.transaction(table, new DatabaseOperation() {
                @Override
                public void perform() {
                    update(values, "uid = ?", new String[] {old});
                }
            });
        }
        synchronized (lock) {
            uid = newUid;
            // The state of the new user is the server's: nothing of it is known yet.
            state.serverState = new UserState.ServerState();
            // The reset state is written under the new uid, whose userstate row was just moved to
            // it.
            saveUserState();
        }
        // commit() writes the preference synchronously before returning.
        app.sharedPrefs.edit().putString("uid", newUid).commit();
        log.info("user id is now %s (was %s)", newUid, old);
    }

    /** True once the store has a user id, so the server's user metadata is about this user. */
    public boolean hasUserId() {
        return !"0".equals(uid);
    }

    /** True once the app's own account is held: the user signed in or created one. */
    public boolean isSignedIn() {
        return getAccount("flipboard") != null;
    }

    public boolean isActive() {
        return active;
    }

    void close() {
        // Cleared before lock is taken, so a delayed scheduleSync running afterwards sees the
        // store inactive and drops its sync.
        active = false;
        synchronized (lock) {
            syncTimer = null;
        }
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setUserInfo(int revision, String statusMsg) {
        this.userRevision = revision;
        this.statusMsg = statusMsg;
        log.debug("user revision %d: %s", revision, statusMsg);
    }

    // ---- sections

    public Section getSection(String sectionId) {
        // A linear scan by Section.matchesId; the first match wins.
        for (Object o : sections) {
            if (((Section) o).matchesId(sectionId)) {
                return (Section) o;
            }
        }
        return null;
    }

    public Section getDefaultSection() {
        return coverStories;
    }

    /**
     * Adds section after the others (cover stories first) and saves it; a section with the same id
     * is not added again, and that one is returned.
     */
    public Section addSection(Section section, boolean notify) {
        synchronized (lock) {
            // A duplicate is detected by id before anything is changed or written.
            Section known = getSection(section.sectionId);
            if (known != null) {
                return known;
            }
            // The action puts the section into the list, and updatePositions then gives the
            // sections positions from list order and saves them, before the new row is inserted.
            new AddSectionAction(this, section, 0).execute();
            updatePositions(sections);
            // items != null decides whether the section's items are written with its row.
            AppState.database.transaction("sections", new InsertSectionTask(this, section, section.items != null, notify));
        }
        // Scheduling and the event happen after lock is released, so observers do not run while it
        // is held.
        startUpdate();
        dispatch(SyncEvent.SECTIONS_CHANGED, section);
        return section;
    }

    public boolean removeSection(String sectionId) {
        synchronized (lock) {
            // true is passed on as the action's notify flag; a section that is not found returns
            // false with no sync and no event.
            if (!delete(sectionId, true)) {
                return false;
            }
        }
        startUpdate();
        dispatch(SyncEvent.SECTIONS_CHANGED, null);
        return true;
    }

    /** Takes the section out of the list and deletes its row; false when there is none. */
    private boolean delete(String sectionId, boolean notify) {
        // The action hands the removed Section back through removed, which the row delete and the
        // cover-stories check both use.
        AtomicReference removed = new AtomicReference();
        if (!new RemoveSectionAction(this, sectionId, removed, notify).execute()) {
            return false;
        }
        AppState.database.transaction("sections", new DeleteSectionTask(this, removed));
        // Removing the cover-stories section clears the field, so getDefaultSection returns null
        // until it is set again.
        if (removed.get() == coverStories) {
            coverStories = null;
        }
        return true;
    }

    public boolean removeSection(Section section) {
        return removeSection(section.sectionId);
    }

    /** Moves the section at from to index to (counted without it) and saves the new order. */
    public void moveSection(int from, int to) {
        // It goes through apply, so a move that changes nothing neither syncs nor notifies.
        apply(new MoveSectionAction(this, from, to));
    }

    /** renumber: give the list's order to the positions and save them; else sort by position. */
    void sortSections(List list, boolean renumber) {
        if (renumber) {
            updatePositions(list);
        } else {
            // SectionPosComparator orders the sections by their stored positions.
            Collections.sort(list, new SectionPosComparator(this));
        }
    }

    private void updatePositions(List list) {
        // An empty list skips both the action and the database write.
        if (list.isEmpty()) {
            return;
        }
        List changed = new ArrayList();
        // Only when the action reports changes are the positions of the changed sections written.
        if (new UpdatePositionsAction(this, list, changed).execute()) {
            new SectionPositionsRunnable(this, changed).run();
        }
    }

    /** Runs action; when it changed something, the change is saved, sent and announced. */
    public boolean apply(SectionAction action) {
        boolean changed;
        synchronized (lock) {
            // A null action counts as no change.
            changed = action != null && action.execute();
        }
        if (changed) {
            startUpdate();
            dispatch(SyncEvent.SECTIONS_CHANGED, null);
        }
        return changed;
    }

    public boolean applyState(AccountState account, InternedString filter) {
        return apply(new ApplyStateAction(this, account, filter));
    }

    public boolean revertState(AccountState account, InternedString filter) {
        return apply(new RevertStateAction(this, account, filter));
    }

    public boolean applyFilter(InternedString filter) {
        return apply(new ApplyFilterAction(this, filter));
    }

    /** The user's settings kept with the state (muteSettings). */
    public UserState.Data getUserData() {
        return state.getData();
    }

    public void saveSection(Section section, boolean includeItems) {
        AppState.database.transaction("sections", new SaveSectionTask(this, includeItems, section, System.currentTimeMillis()));
    }

    /** Loads the section's items from the database (an empty list when none are kept). */
    public void loadItems(Section section) {
        AppState.database.transaction("sections", new LoadSectionItemsTask(this, section, System.currentTimeMillis()));
    }

    /** The feed items of section as kept in its row. */
    static byte[] serializeItems(Section section) {
        // A section without items is stored as an empty JSON array.
        List items = section.items == null ? new ArrayList() : section.items;
        return JsonSerializer.toJson(items).getBytes(StandardCharsets.UTF_8);
    }

    /** True when a section other than sectionId already shows item on its tile. */
    public boolean contains(FeedItem2 item, InternedString sectionId) {
        for (Object o : sections) {
            Section s = (Section) o;
            // Tiles are matched by item id, not by identity: the != check skips a tile holding
            // this very object, and a null sectionId lets every section count.
            if (s.tocItem != null && s.tocItem != item && item.id != null && item.id.equals(s.tocItem.id)
                    && (sectionId == null || !s.matchesId(sectionId.toString()))) {
                return true;
            }
        }
        return false;
    }

    /** A section of the store is being refreshed: its items are kept once the update ends. */
    public void markUpdating(Section section) {
        // Only sections held by the store get the store as an observer.
        if (sections.contains(section)) {
            section.addObserver(this);
        }
    }

    /** Section events: an ended update is written to the section's row. */
    @Override
    public void onEvent(Object sender, Object event, Object arg) {
        // The section must still be in the store when its update ends; the items of a removed
        // section are not saved.
        if (event == SectionEvent.END_UPDATE && sender instanceof Section && sections.contains(sender)) {
            // true writes the refreshed items along with the row.
            saveSection((Section) sender, true);
        }
    }

    /** Writes the changed tiles and flags of every section. */
    void flushChanges() {
        for (Object o : sections) {
            ((Section) o).flushChanges();
        }
    }

    // ---- accounts

    /** The linked account of a service (Account.username holds the service id). */
    public Account getAccount(String service) {
        for (Object o : accounts.values()) {
            // Linear over all accounts; the first match in the map's iteration order is returned.
            if (((Account) o).username != null && ((Account) o).username.equals(service)) {
                return (Account) o;
            }
        }
        return null;
    }

    /** Adds or updates a linked account. */
    public void saveAccount(Account account) {
        AppState.database.transaction("accounts", new SaveAccountTask(this, account));
    }

    public void removeAccounts(List accountList) {
        AppState.database.transaction("accounts", new RemoveAccountsTask(this, accountList));
    }

    // ---- read later

    /** Saves item with its service. */
    public void save(FeedItem2 item) {
        // The section is looked up by the item's sectionId, and this store receives the outcome
        // through onSuccess or onFailure.
        item.updateSaved(true, item.sectionId == null ? null : getSection(item.sectionId), this);
    }

    /** Saves the item of that id from the sections held. */
    public void addItem(String itemId) {
        for (Object o : sections) {
            List items = ((Section) o).items;
            if (items != null) {
                for (Object i : items) {
                    // Ids are compared as strings; only the first match across all sections is
                    // saved.
                    if (((FeedItem2) i).id != null && ((FeedItem2) i).id.toString().equals(itemId)) {
                        save((FeedItem2) i);
                        return;
                    }
                }
            }
        }
        log.warning("no item %s to save", itemId);
    }

    public String getPendingSectionId() {
        return pendingSectionId;
    }

    @Override
    public void onSuccess(EventParams result) {
        log.info("saved: %s", result);
    }

    @Override
    public void onFailure(String message) {
        log.warning("save failed: %s", message);
    }

    // ---- events

    public void dispatch(SyncEvent event, Object arg) {
        // Both dispatch methods post through the Observable base class; arg travels with the
        // event.
        postEvent(event, arg);
    }

    public void notifyListeners(SyncEvent event) {
        postEvent(event, null);
    }

    // ---- the user state and its sync with the server

    /** A local change: it is kept (with the state) and put to the server on the timer. */
    public void startUpdate() {
        // The 2-second delay lets quick successive changes share one put, because each call
        // reschedules the timer.
        scheduleSync(SYNC_DELAY);
    }

    /** Puts the state to the server now. */
    public void saveState() {
        // A zero delay also works while the store is inactive, because scheduleSync drops only
        // delayed syncs.
        scheduleSync(0L);
    }

    private void scheduleSync(long delay) {
        synchronized (lock) {
            // While inactive, a delayed sync is dropped entirely, and syncNeeded is not updated
            // either.
            if (!active && delay > 0) {
                return;
            }
            // The change time is persisted before the timer is set, so a pending sync survives a
            // restart and resumeSync picks it up.
            syncNeeded = System.currentTimeMillis();
            AppState.database.transaction("userstate", new UpdateSyncTimeTask(this));
            saveUserState();
            schedule(delay);
        }
    }

    private void schedule(long delay) {
        // Each new schedule cancels the last one, so a burst of changes leaves one pending task;
        // changes at 0, 500 and 1500 ms put once, at 3500 ms.
        if (syncTimer != null) {
            syncTimer.cancel();
        }
        syncTimer = new SyncTimerTask(this);
        app.timer.schedule(syncTimer, delay);
    }

    /** Sends a change that is still pending (after a restart, going offline...). */
    void resumeSync() {
        synchronized (lock) {
            // A nonzero syncNeeded means a recorded change was never confirmed as sent.
            if (active && syncNeeded != 0) {
                schedule(0L);
            }
        }
    }

    /** Builds the state to put from the store: the agreed state with the current sections. */
    public void loadState() {
        // The live state: a change made while the put is on its way stays in it.
        UserState s = state;
        // The sections are replaced with fresh snapshots in list order each time.
        s.getData().sections = snapshots();
        // pendingState and state end up as the same object, not a copy.
        pendingState = s;
    }

    private List snapshots() {
        List snapshots = new ArrayList();
        for (Object o : sections) {
            snapshots.add(((Section) o).toSnapshot());
        }
        return snapshots;
    }

    /** The change is sent: nothing is pending any more. */
    public void resetSyncTime() {
        syncNeeded = 0L;
        // The cleared value is persisted too, so the change is not sent again after a restart.
        AppState.database.transaction("userstate", new UpdateSyncTimeTask(this));
    }

    /**
     * Puts s with the store's sections, a change made at requestTime, to the server on top of the
     * revision s holds; the PutStateCallback decides between it and a newer server state. Without a
     * user id it waits.
     */
    public void saveState(UserState s, long requestTime, boolean mergeLocal) {
        synchronized (lock) {
            // Without a user id, or while inactive, the request time is kept in syncNeeded and
            // persisted, and nothing is sent.
            if (!hasUserId() || !active) {
                syncNeeded = requestTime;
                AppState.database.transaction("userstate", new UpdateSyncTimeTask(this));
                return;
            }
            // The snapshots are taken under lock, but the network put runs after it is released.
            s.getData().sections = snapshots();
        }
        // The state goes as UTF-8 JSON text, with its revision as the base the server compares
        // against.
        app.getSectionSource().putState(this, new String(s.toBytes(), StandardCharsets.UTF_8), s.getRevision(),
            new PutStateCallback(this, s, requestTime, mergeLocal));
    }

    /** Puts target (the store's own state when null) to the server now. */
    public void syncTo(UserState target) {
        if (target == null) {
            saveState();
        } else {
            // A given target is put at once, with the current time and mergeLocal set to true.
            saveState(target, System.currentTimeMillis(), true);
        }
    }

    /** The server has revision: a newer one is fetched unless a change of ours is waiting to go. */
    public void setRevision(int revision) {
        synchronized (lock) {
            // An equal or older revision, a pending local change, or an inactive store skips the
            // fetch; for example, holding 7 and told 8 with syncNeeded 0 fetches starting from 7.
            if (revision <= state.getRevision() || syncNeeded != 0 || !active) {
                return;
            }
        }
        // The fetch starts after lock is released, from the revision currently held.
        app.getSectionSource().getState(this, state.getRevision(), new GetStateCallback(this));
    }

    /** The put state is now the server's: it is kept for the next start. */
    public void applyPendingState() {
        saveUserState();
    }

    /**
     * Takes over server, a newer state of the server: its revision and data, and the sections it
     * lists. False when it holds no state.
     */
    public boolean mergeState(UserState server) {
        synchronized (lock) {
            if (server.serverState == null) {
                return false;
            }
            UserState merged = newState();
            // merged is a copy: server is serialized and loaded into a fresh state, so later
            // changes to server do not reach it.
            merged.load(server.toBytes());
            if (server.state == null || server.state.data == null || server.state.data.sections == null) {
                // The server holds no sections yet: ours go on top of its revision.
                merged.state = state.state;
                // Our sections still have to reach the server, so an immediate sync is scheduled
                // instead of clearing syncNeeded.
                state = merged;
                saveUserState();
                scheduleSync(0L);
                return true;
            }
            state = merged;
            // Adopting the server's sections replaces any pending local change, so syncNeeded is
            // cleared and persisted.
            resetSyncTime();
            saveUserState();
            // Runs under lock, so the inserts, deletes and events of applySections all happen
            // while it is held.
            applySections(merged);
        }
        return true;
    }

    /** After a merge: the sections that came with it are fetched from the server. */
    public void refreshState(boolean updateSections) {
        List fresh = new ArrayList();
        for (Object o : sections) {
            // Only sections whose items are null are fetched.
            if (((Section) o).items == null) {
                fresh.add(o);
            }
        }
        // Nothing is fetched when offline, when not asked to, or when every section already has
        // items.
        if (updateSections && !fresh.isEmpty() && !app.isOffline()) {
            FeedUpdateTask task = app.getUpdateManager().newTask(this);
            for (Object o : fresh) {
                task.addSection((Section) o, null);
            }
            task.start();
        }
    }

    private void saveUserState() {
        AppState.database.transaction("userstate", new UserStateRow(this, true));
    }

    /** Makes the store's sections those of s (cover stories stay first), in its order. */
    private void applySections(UserState s) {
        List snapshots = s.state == null || s.state.data == null ? null : s.state.data.sections;
        if (snapshots == null) {
            return;
        }
        // For example, with the store at [cover, A, B] and the server listing [B, C], C is added,
        // A is deleted, and the result is [cover, B, C] with positions 0 to 2.
        boolean changed = false;
        List wanted = new ArrayList();
        // Cover stories, when present, keep index 0 whatever the server's order.
        if (coverStories != null) {
            wanted.add(coverStories);
        }
        for (Object o : snapshots) {
            SectionSnapshot snap = (SectionSnapshot) o;
            // Snapshots without an id are skipped.
            if (snap.id == null) {
                continue;
            }
            Section section = getSection(snap.id.toString());
            if (section == null) {
                section = new Section(snap.id, snap.title, snap.service, snap.image);
                section.pageType = snap.pageType;
                new AddSectionAction(this, section, 0).execute();
                // An unknown section is appended and inserted without items or notification; its
                // position is its list index at that moment, which is corrected below if needed.
                section.position = sections.size() - 1;
                AppState.database.transaction("sections", new InsertSectionTask(this, section, false, false));
                changed = true;
            }
            // A section the server lists twice appears once in wanted.
            if (!wanted.contains(section)) {
                wanted.add(section);
            }
        }
        // A copy is iterated because delete removes from sections; every section the server does
        // not list, other than cover stories, is removed without notification.
        for (Object o : new ArrayList(sections)) {
            if (!wanted.contains(o) && delete(((Section) o).sectionId, false)) {
                changed = true;
            }
        }
        List moved = new ArrayList();
        for (int i = 0; i < wanted.size(); i++) {
            Section section = (Section) wanted.get(i);
            // The order counts as changed when a section's list index or stored position differs
            // from its target; only position changes are collected for saving.
            if (sections.indexOf(section) != i || section.position != i) {
                changed = true;
            }
            if (section.position != i) {
                section.position = i;
                moved.add(section);
            }
        }
        // A list that already matches returns without rewriting anything or posting events.
        if (!changed) {
            return;
        }
        sections.clear();
        sections.addAll(wanted);
        // Only sections whose position changed are written.
        new SectionPositionsRunnable(this, moved).run();
        dispatch(SyncEvent.SECTIONS_CHANGED, null);
        // Besides the store's own observers, the drawer is told to reset through the app event
        // bus.
        app.eventBus.postEvent(ContentDrawerEvent.RESET_SECTIONS, null);
    }
}
