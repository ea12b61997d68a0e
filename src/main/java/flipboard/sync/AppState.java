/*
 * Holds the whole app's state. The constructor builds its parts in dependency order: preferences,
 * timer, database, API client, the user's SectionStore, the drawer and its event listener, then
 * the config files, three of which load at once. The current SectionStore is swapped only by
 * resetUser, which clears the old user's rows and announces RESET_SECTIONS on eventBus.
 * config.json readiness is shared between runWhenConfigLoaded and applyConfig through
 * configWaiters. Work goes either to the main Looper's handler or to a cached pool of daemon
 * threads.
 */
package flipboard.sync;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.ServiceLoginActivity;
import flipboard.app.R;
import flipboard.io.NetworkState;
import flipboard.json.InternedString;
import flipboard.json.JsonParser;
import flipboard.json.JsonSerializer;
import flipboard.model.CategoryGroup;
import flipboard.model.ConfigData;
import flipboard.model.FeedItem2;
import flipboard.model.FeedSection;
import flipboard.model.Settings;
import flipboard.util.Log;
import flipboard.util.Observer;
import flipboard.util.Observable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The app-wide owner, created by FlipboardApplication before any activity: preferences, the shared
 * timer, the database, the event bus of the content drawer, the user's SectionStore, the backend
 * client, the config and guide files, and the main and background threads.
 */
public final class AppState implements Observer {
    /**
     * Assigned first in the constructor, so code run by the constructors below can already reach
     * this object through AppState.instance.
     */
    public static AppState instance;
    public static final Log log = Log.main;
    public static DatabaseManager database;
    /** Set when the server places this device in China (pref "country_code"). */
    public static boolean isChina;

    final Context context;
    public final SharedPreferences sharedPrefs;
    public final java.util.Timer timer;
    public boolean debugMode;
    public boolean internalMode;
    /** The content guide edition shown in the drawer, when one was picked. */
    public Edition currentEdition;
    /** ContentDrawerEvents: SECTIONS_CHANGED, ADD_ACCOUNT, REMOVE_ACCOUNT, RESET_SECTIONS. */
    public final Observable eventBus = new Observable();
    public ConfigData config;
    /**
     * A ConcurrentHashMap, so its entries can be read and replaced from different threads.
     */
    public Map services = new ConcurrentHashMap();
    public List popularSearches;
    public final ContentDrawerHandler contentDrawer;
    final ApiService api;
    /**
     * Volatile because resetUser replaces the store while other threads read it through
     * getSectionStore.
     */
    private volatile SectionStore store;
    private Settings settings = new Settings();
    private final LastState state = new LastState();
    /**
     * Tasks waiting for config.json; guarded by its own monitor in runWhenConfigLoaded and
     * applyConfig.
     */
    private final List<Runnable> configWaiters = new ArrayList<Runnable>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The pool grows as needed, and its daemon threads do not keep the process alive.
     */
    private final ExecutorService background = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "background");
            t.setDaemon(true);
            return t;
        }
    });
    private final ConfigFile[] files;
    /**
     * Non-null only while a relogin prompt is showing; isBusy reads it.
     */
    private Dialog dialog;
    private FeedItem2 coverStoryItem;

    /** A content guide edition. */
    public static final class Edition {
        public String editionId;
        public String language;
    }

    /** What the app last showed: lastItem is the URL of the last article opened. */
    public static final class LastState {
        public InternedString lastItem;
    }

    public AppState(Context context) {
        instance = this;
        // The application context is preferred when there is one, since this object holds the
        // context for the whole app.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        debugMode = sharedPrefs.getBoolean("debug_mode", false);
        internalMode = sharedPrefs.getBoolean("internal_mode", false);
        // Read once per start; any country code other than "cn" leaves the flag false.
        isChina = "cn".equals(sharedPrefs.getString("country_code", null));
        timer = new SharedTimer(this);
        database = new DatabaseManager(this, this.context, "flipboard.db");
        api = new ApiService(this);
        store = createStore(sharedPrefs.getString("uid", "0"));
        // Only set when the key is absent, so a false written later is kept across starts.
        if (!sharedPrefs.contains("do_first_launch")) {
            sharedPrefs.edit().putBoolean("do_first_launch", true).commit();
        }
        contentDrawer = new ContentDrawerHandler(this);
        // The drawer's listener is registered before any files load, so their events already reach
        // it.
        eventBus.addObserver(new StoreEventListener(contentDrawer));
        files = new ConfigFile[] {
            new ConfigFile(this, "config.json", R.raw.config, new ConfigCallback(this), null),
            // One download of services.json serves the drawer too (two would race on the file).
            new ConfigFile(this, "services.json", R.raw.services, new ServicesCallback(this), contentDrawer),
            new ConfigFile(this, "popularSearches.json", R.raw.popular_searches, new PopularSearchesCallback(this), null),
            contentDrawer.sectionsFile,
        };
        // Loads only the first three files; contentDrawer.sectionsFile is not loaded by this loop
        // but is still refreshed by refreshFiles.
        for (int i = 0; i < 3; i++) {
            files[i].load();
        }
        NetworkState.instance.register(this);
        runInBackground(contentDrawer);
    }

    private SectionStore createStore(String uid) {
        SectionStore s = new SectionStore(this, uid);
        // The observer is added before load, so any change that load announces already reaches
        // AccountEventListener.
        s.addObserver(new AccountEventListener(this));
        s.load();
        return s;
    }

    /** Fetches newer copies of the config and guide files from the server. */
    void refreshFiles() {
        for (ConfigFile f : files) {
            // Every file is refreshed, including the drawer's sections file.
            f.refresh();
        }
    }

    // ---- the user

    public SectionStore getSectionStore() {
        return store;
    }

    public boolean hasSection(String sectionId) {
        // Asks the current store, which resetUser may replace at any time.
        return store.getSection(sectionId) != null;
    }

    public void removeSection(String sectionId) {
        store.removeSection(sectionId);
    }

    /** Listens on the event bus (ContentDrawerEvents). */
    public void addListener(Observer listener) {
        eventBus.addObserver(listener);
    }

    /** Signs out: wipes the user's rows, starts an empty user and closes every screen. */
    public void logout(FlipboardActivity activity) {
        // The rows are wiped before the broadcast, so screens closing on LOGOUT already see the
        // empty user.
        resetUser();
        activity.sendBroadcast(new Intent("flipboard.app.LOGOUT").setPackage(activity.getPackageName()));
    }

    /** The server dropped this user (or it signed out): its rows go and an empty user takes its place. */
    public synchronized void resetUser() {
        SectionStore old = store;
        // The old store is closed before its rows are deleted.
        old.close();
        Account user = new Account();
        // The rows of a user are found by its uid.
        user.username = old.uid;
        // Runs on the calling thread, so the old user's rows are gone before the new store is
        // created.
        new OwnerRunnable(this, user).run();
        // Without "uid" the next start builds a store for "0", and do_first_launch offers the
        // first run again.
        sharedPrefs.edit().remove("uid").putBoolean("do_first_launch", true).commit();
        coverStoryItem = null;
        // Anyone holding the old store keeps an object that is now closed.
        store = createStore("0");
        eventBus.postEvent(ContentDrawerEvent.RESET_SECTIONS, null);
    }

    /** Deletes every row of account's user (account.username holds the uid) from each table. */
    void removeAccountData(Account account) {
        // One transaction per table, so a failure in one table does not undo the deletes already
        // made in the others.
        for (String table : new String[] {"accounts", "sections", "userstate"}) {
            database.transaction(table, new DeleteUserRowsOperation(this, account));
        }
    }

    public DatabaseManager getDatabase() {
        return database;
    }

    public void clearCache(String name) {
        // name is only logged; CacheClearRunnable is not told which cache was named.
        log.info("clearing cache: %s", name);
        runInBackground(new CacheClearRunnable(this));
    }

    // ---- the backend and its files

    public ApiService getUpdateManager() {
        // All three getters return the same ApiService.
        return api;
    }

    public ApiService getSectionSource() {
        return api;
    }

    public ApiService getContentService() {
        return api;
    }

    public boolean isOffline() {
        return !NetworkState.instance.isConnected();
    }

    public Map getServices() {
        return services;
    }

    /** The service (services.json) named by key, a String or token. */
    public FeedSection getFeedSection(Object key) {
        // The key is looked up through InternedString.of of its text, so a String and a token with
        // the same text find the same service.
        return key == null ? null : (FeedSection) services.get(InternedString.of(key.toString()));
    }

    public Settings getSettings() {
        // Holds defaults until applyConfig replaces the object.
        return settings;
    }

    public LastState getState() {
        return state;
    }

    public boolean isConfigLoaded() {
        return config != null;
    }

    /** Runs task on the main thread once config.json has been applied. */
    public void runWhenConfigLoaded(Runnable task) {
        synchronized (configWaiters) {
            // The check and the add share the lock that applyConfig drains under, so a task is
            // either in the list when it is drained or finds config already set. This requires
            // config to be assigned before applyConfig runs.
            if (!isConfigLoaded()) {
                configWaiters.add(task);
                return;
            }
        }
        // Even when config is already loaded, the task is queued on the main thread rather than
        // run inline.
        post(task);
    }

    /** Takes over owner.config: the settings, then the tasks that waited for it. */
    static void applyConfig(AppState owner) {
        Settings s = new Settings();
        try {
            // Settings are read from the text form of config. On a parse error they stay at their
            // defaults, and the waiting tasks still run.
            new JsonParser(owner.config.toString()).readInto(s);
        } catch (IOException e) {
            log.warn("bad settings in config.json: %-E", e);
        }
        owner.settings = s;
        List<Runnable> waiting;
        synchronized (owner.configWaiters) {
            // The list is copied and cleared under the lock, and the tasks are posted outside it,
            // in the order they were added.
            waiting = new ArrayList<Runnable>(owner.configWaiters);
            owner.configWaiters.clear();
        }
        for (Runnable r : waiting) {
            owner.post(r);
        }
    }

    /** The first run's categories: the "firstRun" object of config.json. */
    public CategoryGroup loadFirstRunConfig() throws IOException {
        Object firstRun = config == null ? null : config.get("firstRun");
        if (firstRun == null) {
            throw new IOException("config.json has no firstRun");
        }
        CategoryGroup group = new CategoryGroup();
        // Passes through JSON text to turn the raw "firstRun" value into a CategoryGroup.
        new JsonParser(JsonSerializer.toJson(firstRun)).readInto(group);
        if (group.extraSections == null) {
            // A missing extraSections becomes an empty list, so callers can iterate it without a
            // null check.
            group.extraSections = new ArrayList();
        }
        return group;
    }

    public void onServerUrlChanged() {
        refreshFiles();
    }

    // ---- app life

    /** The first screen of this run is up: newer config and guide files are fetched. */
    public void onFirstLaunch() {
        refreshFiles();
    }

    /** The first run is on screen: it is offered again until it has made the sections. */
    public void markFirstRunStarted() {
        sharedPrefs.edit().putBoolean("do_first_launch", true).commit();
    }

    public void setFlipsterEnabled(boolean enabled) {
        sharedPrefs.edit().putBoolean("flipster_enabled", enabled).commit();
    }

    /** Going to the background: section changes are written out. */
    public void onAppPaused() {
        // The store is taken now, so the flush goes to the store that was current at pause, even
        // if resetUser replaces it first.
        final SectionStore s = store;
        runInBackground(new Runnable() {
            @Override
            public void run() {
                s.flushChanges();
            }
        });
    }

    /** Back in front: a state change that could not be sent goes out now. */
    public static void onAppResumed() {
        if (instance != null) {
            // Does nothing if the app object has not been created yet.
            instance.store.resumeSync();
        }
    }

    /** Network events: a reconnect sends what is pending. */
    @Override
    public void onEvent(Object sender, Object event, Object arg) {
        // Only a Boolean.TRUE event resumes the sync; every other network event is ignored.
        if (Boolean.TRUE.equals(event)) {
            store.resumeSync();
        }
    }

    /** True while the app shows a prompt of its own; taps elsewhere wait. */
    public boolean isBusy() {
        return dialog != null;
    }

    public void onCoverStoriesUpdated() {
        Section cover = store.coverStories;
        // Null when there is no cover-stories section; resetUser also clears this.
        coverStoryItem = cover == null ? null : cover.tocItem;
    }

    public FeedItem2 getCoverStoryItem() {
        return coverStoryItem;
    }

    /** Asks the user, on the screen in front, to log in to service again; its expired account is dropped. */
    public void relogin(final FlipboardActivity activity, final InternedString service) {
        // Only one prompt at a time, and only on a screen in the foreground; otherwise the call
        // does nothing, and the expired account is kept.
        if (dialog != null || !activity.isInForeground()) {
            return;
        }
        final String serviceId = String.valueOf(service);
        Account expired = store.getAccount(serviceId);
        // The account is removed before the prompt is shown, so a cancelled prompt still leaves it
        // removed.
        if (expired != null) {
            List accounts = new ArrayList();
            accounts.add(expired);
            store.removeAccounts(accounts);
        }
        FeedSection info = getFeedSection(serviceId);
        // Uses the service's display name when it is in services.json, and the raw id otherwise.
        dialog = new AlertDialog.Builder(activity)
            .setMessage(activity.getString(R.string.relogin_message, info != null ? info.getDisplayName() : serviceId))
            .setPositiveButton(R.string.log_in, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    // The dialog is cleared before the login screen opens, so isBusy is already
                    // false there.
                    dismissDialog(AppState.this);
                    activity.startActivity(new Intent(activity, ServiceLoginActivity.class).putExtra("service", serviceId));
                }
            })
            .setNegativeButton(R.string.cancel, new ClickDialogListener(this))
            .setOnCancelListener(new CancelDialogListener(this))
            .show();
    }

    static void dismissDialog(AppState owner) {
        Dialog d = owner.dialog;
        // The field is cleared before dismiss, so isBusy turns false even when the dialog is no
        // longer showing.
        owner.dialog = null;
        if (d != null && d.isShowing()) {
            d.dismiss();
        }
    }

    // ---- threads

    public Context getAppContext() {
        return context;
    }

    public boolean isOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Runs r on the main thread, after what is queued there. */
    public void post(Runnable r) {
        mainHandler.post(r);
    }

    /** Runs r on the main thread: now when called there, else queued. */
    public void postOnMainThread(Runnable r) {
        // On the main thread r runs at once, before anything already queued; from other threads it
        // is queued like post.
        if (isOnMainThread()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    public void postDelayed(long delayMillis, Runnable r) {
        mainHandler.postDelayed(r, delayMillis);
    }

    /** Runs r on a background thread (blocking work: database, network, waiting). */
    public void runInBackground(Runnable r) {
        // The pool has no limit on threads, so every task passed here may get its own thread.
        background.execute(r);
    }
}
