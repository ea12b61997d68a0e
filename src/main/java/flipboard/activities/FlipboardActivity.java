/*
 * Base activity for the app's screens, binding each one to the shared AppState and the
 * application's activity registry. On create it applies the app's display density, reads debug
 * extras from the launching intent, registers a logout receiver and, once per process, shows a
 * compatibility warning. Resume and pause keep session timing, the inactivity lock event, the
 * network observer, the flip transition and view animation in step with the lifecycle. Activities
 * are started through overrides that set startingOtherActivity, which makes dispatchTouchEvent
 * drop touches until the next onResume. Those overrides also keep per-request callbacks, which
 * onActivityResult removes and runs; subclasses share a debug menu, a screenshot bug report and
 * guarded dialog helpers.
 */
package flipboard.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import flipboard.app.R;
import flipboard.app.FlipboardApplication;
import flipboard.gui.FLLabelTextView;
import flipboard.gui.MessageHelper;
import flipboard.gui.flip.Debug;
import flipboard.gui.flip.FlipPage;
import flipboard.io.Analytics;
import flipboard.io.NetworkState;
import flipboard.io.UsageManager;
import flipboard.model.FeedItem2;
import flipboard.sync.AppState;
import flipboard.util.Log;
import flipboard.util.TouchGesture;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class FlipboardActivity extends Activity {
    /**
     * Both logs are assigned in the static block below, before any instance exists.
     */
    public static final flipboard.util.Log usageLog;
    public static final flipboard.util.Log activitiesLog;
    public static final flipboard.util.Log debugLog = null;

    /**
     * Taken from AppState.instance in the constructor, so AppState must be set up before any
     * activity is constructed; prefs is that state's sharedPrefs.
     */
    public final flipboard.sync.AppState appManager;
    public final SharedPreferences prefs;

    /**
     * Sum of the milliseconds between each onResume and the following onPause; for example,
     * resumed at 1000 and paused at 4000 adds 3000.
     */
    protected long visibleDuration;

    private final int launchMode = 0;
    /**
     * Recomputed on every resume from the flip_orientation pref and handed to each new
     * TouchGesture.
     */
    private boolean flipEnabled;
    /**
     * Created on every ACTION_DOWN and dropped on ACTION_UP, unless the gesture has finished.
     */
    private flipboard.util.TouchGesture touchGesture;
    /**
     * If true a new activity is starting and we should ignore touch events until onResume is called again.
     */
    private boolean startingOtherActivity;
    /**
     * Each receiver registered in onCreate is added here so onDestroy can unregister all of them.
     */
    private final List<BroadcastReceiver> receivers;
    /**
     * Set at most once through setTransition; it receives this activity's resume, pause and
     * destroy calls.
     */
    private flipboard.gui.flip.FlipTransitionBase transition;
    /**
     * Created lazily and keyed by request code, so a second start with the same code replaces the
     * earlier callback.
     */
    private Map<Integer, ActivityResultCallback> resultCallbacks;
    /**
     * Set true after onResume is called, false after onPause.
     */
    boolean resumed;
    /**
     * Set at the end of onResume; onPause subtracts it to get the visible time.
     */
    long resumeTime;
    /**
     * Exists only after createNetworkObserver; it is registered with NetworkState on resume and
     * unregistered on pause.
     */
    private flipboard.util.Observer networkObserver;

    static {
        usageLog = flipboard.util.Log.get("usage");
        activitiesLog = flipboard.util.Log.get("activities");
    }

    private static boolean analyticsEnabled = false;
    /**
     * Created on first use by messageHelper() and reused after that.
     */
    private flipboard.gui.MessageHelper messageHelper;

    /**
     * True by default; a subclass can clear it to turn off the back swipe checked in
     * dispatchTouchEvent.
     */
    protected boolean backGestureEnabled;

    public FlipboardActivity() {
        backGestureEnabled = true;
        appManager = flipboard.sync.AppState.instance;
        prefs = appManager.sharedPrefs;
        receivers = new ArrayList<BroadcastReceiver>();
    }

    /**
     * Static, so it counts onCreate calls across every activity in the process; only the first
     * call, which sees 0, runs the checks below.
     */
    private static int dialogCheckCount;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The resources' metrics object is changed in place, so views inflated afterwards use the
        // application's density values.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        metrics.density = FlipboardApplication.instance.getDensity();
        metrics.scaledDensity = FlipboardApplication.instance.getScaledDensity();
        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            // Comma-separated log names, each trimmed. For "usage, activities", both logs are
            // enabled and log_usage and log_activities are stored as true in prefs.
            String startLogs = (String)intent.getExtras().get("flipboard.util.Log.START_WITH_LOGS");
            if (startLogs != null) {
                for (String logName : startLogs.split(",")) {
                    final flipboard.util.Log log = flipboard.util.Log.get(logName.trim());
                    log.setEnabled(true);
                    prefs.edit().putBoolean("log_" + logName.trim(), true).commit();
                }
            }
            // Boolean.parseBoolean gives true only for "true", ignoring case; any other text turns
            // the flag off.
            String flipsterEnabled = (String)intent.getExtras().get("flipboard.util.FLIPSTER_ENABLED");
            if (flipsterEnabled != null) {
                flipboard.sync.AppState.instance.setFlipsterEnabled(Boolean.parseBoolean(flipsterEnabled.trim()));
            }
            String flipmagProxy = (String)intent.getExtras().get("flipboard.util.FLIPMAGPROXY");
            // Taken only in debug mode; the proxy server and its use flag are written together.
            if (flipmagProxy != null && appManager.debugMode) {
                prefs.edit().putString("flipmag_proxy_server", flipmagProxy.trim()).putBoolean("use_flipmag_proxy", true).commit();
            }
        }

        // Added to receivers so onDestroy unregisters it; without that, the registration would
        // outlive the activity.
        BroadcastReceiver logoutReceiver = new LogoutReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("flipboard.app.LOGOUT");
        registerReceiver(logoutReceiver, filter);
        receivers.add(logoutReceiver);

        if (analyticsEnabled && debugLog.isEnabled()) {
            com.a.a.a.a.a((Context) this).a(this);
        }

        // The checks run in order and only the first match shows a warning; onFirstLaunch runs
        // whether or not any warning was shown.
        if (dialogCheckCount++ == 0) {
            if (FlipboardApplication.instance.isUnsupportedDevice()) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setPositiveButton(R.string.ok, null);
                builder.setMessage(R.string.unsupported_device_message);
                builder.show();
            } else if (FlipboardApplication.instance.isUnsupportedOs()) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setPositiveButton(R.string.ok, null);
                builder.setMessage(R.string.unsupported_os_message);
                builder.show();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && new View(this).isHardwareAccelerated()) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setPositiveButton(R.string.ok, null);
                builder.setMessage(R.string.hardware_acceleration_message);
                builder.show();
            } else if (!FlipboardApplication.isLocaleSupported()) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setPositiveButton(R.string.ok, null);
                builder.setMessage(R.string.unsupported_locale_message);
                builder.show();
            }
            appManager.onFirstLaunch();
        }
    }

    @Override
    protected void onStart() {
        // Registered under its class name; onResume registers again and onPause unregisters.
        super.onStart();
        ((FlipboardApplication)getApplication()).registerActivity(getClass().getName(), this);
    }

    /**
     * Override {@link #handleNetworkReconnect()} in your activity for this to work.
     */
    protected final void createNetworkObserver() {
        // Allowed once per activity; a second call throws. The observer is first registered at the
        // next onResume.
        if (networkObserver != null)
            throw new IllegalStateException("Network observer already created for: " + getClass());
        networkObserver = new NetworkReconnectObserver(this);
    }

    @Override
    protected void onResume() {
        // lastPauseTime is static, so this measures time away since any activity paused; 0 means
        // no pause yet, so it never fires then. For a pause at 10000 and a resume at 70000 with
        // lockTimeout 30000, 60000 is over the limit: a settings event and a lock event with
        // duration 60000 are sent, and a new usage session starts.
        if (lastPauseTime != 0 && System.currentTimeMillis() - lastPauseTime > flipboard.sync.AppState.instance.getSettings().lockTimeout) {
            Analytics analytics = new Analytics("settings");
            long start = System.currentTimeMillis();
            String editionId = appManager.currentEdition != null ? appManager.currentEdition.editionId : "";
            String language = appManager.currentEdition != null ? appManager.currentEdition.language : "";
            int favoritesCount = appManager.getSectionStore().sections.size();
            // With no current edition the id is empty and cgEdition is left out.
            if (editionId != null && editionId.length() > 0)
            {
                analytics.addParam("cgEdition", editionId);
            }
            if (favoritesCount > 0)
                analytics.addParam("beginSessionFavoritesCount", Integer.valueOf(favoritesCount));
            else
                usageLog.debug("Favorites count: %s ", Integer.valueOf(appManager.getSectionStore().sections.size()));
            if (language != null && language.length() > 0)
                analytics.addParam("cgLang", language);
            // This duration covers only the time spent building the settings event.
            analytics.duration = System.currentTimeMillis() - start;
            analytics.send();

            analytics = new Analytics("lock");
            analytics.addParam("action", "inactive");
            analytics.duration = System.currentTimeMillis() - lastPauseTime;
            analytics.send();
            UsageManager.instance.startSession();
        }
        // Moved to now so that a later resume measures from this point and does not count the same
        // absence twice.
        lastPauseTime = System.currentTimeMillis();
        if (networkObserver != null)
            NetworkState.instance.register(networkObserver);
        if (transition != null) {
            transition.onResume();
        }
        // Touches are accepted again now that this activity is back in front.
        startingOtherActivity = false;

        super.onResume();
        // Registered again here: onPause unregisters, and a pause need not be followed by a stop.
        ((FlipboardApplication)getApplication()).registerActivity(getClass().getName(), this);

        View view = getContentView();
        resumed = true;
        flipboard.util.AnimationUtil.setActive(view, true);
        // A pref value of 1 turns flipping off; 0 or any other value turns it on.
        flipEnabled = 1 != prefs.getInt("flip_orientation", 0);
        applyOrientation();
        // Bring the content drawer back in front of the TOC while it is still registered as running.
        if (getClass().getName().equals(TOCActivity.class.getName())) {
            if (((FlipboardApplication)getApplication()).isActivityRunning(ContentDrawerActivity.class.getName())) {
                // Touches on the TOC are dropped while the drawer starts. super.startActivity
                // skips the canStart check and the forward animation, so the back animation is
                // applied instead.
                startingOtherActivity = true;
                final Intent intent = new Intent(this, ContentDrawerActivity.class);
                super.startActivity(intent);

                final ComponentName component = intent.getComponent();
                if (component != null && component.getClassName().startsWith("flipboard.")) {
                    overridePendingTransition(R.anim.back_enter, R.anim.back_exit);
                }
            }
        }
        AppState.onAppResumed();
        // The start of the visible interval that onPause adds to visibleDuration.
        resumeTime = System.currentTimeMillis();
        // Applied on every resume so a fullscreen change made on another screen takes effect on
        // return.
        applyFullscreen();
        if (analyticsEnabled && debugLog.isEnabled()) {
            com.a.a.a.a.a((Context) this).c(this);
        }
    }

    protected void applyOrientation() {
        // Mode 0 locks portrait; any other value leaves the orientation to the user's device
        // setting.
        if (prefs.getInt("application_mode", 0) == 0) { // Portrait mode.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    protected void applyFullscreen() {
        if (prefs.getBoolean("fullscreen", false)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Shared by every activity in the process; 0 until the first pause or resume.
     */
    static long lastPauseTime = 0;

    @Override
    protected void onPause() {
        // Recorded first, so the next resume of any activity measures from this moment.
        lastPauseTime = System.currentTimeMillis();
        if (transition != null) {
            transition.onPause();
        }
        super.onPause();
        View view = getContentView();
        resumed = false;
        flipboard.util.AnimationUtil.setActive(view, false);

        // Milliseconds visible since the last onResume.
        long duration = System.currentTimeMillis() - resumeTime;

        appManager.onAppPaused();
        ((FlipboardApplication)getApplication()).unregisterActivity(getClass().getName(), this);

        visibleDuration += duration;
        if (networkObserver != null)
            NetworkState.instance.unregister(networkObserver);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The transition is told before the activity itself is destroyed.
        if (transition != null) {
            transition.onDestroy();
        }
        super.onDestroy();

        // Unregisters every receiver added in onCreate; the list is then cleared so none is
        // unregistered twice.
        for (BroadcastReceiver receiver : receivers) {
            unregisterReceiver(receiver);
        }
        receivers.clear();
        if (analyticsEnabled && debugLog.isEnabled()) {
            com.a.a.a.a.a((Context) this).b(this);
        }
    }

    @Override
    public void onBackPressed() {
        // overridePendingTransition is called after finish so the back animation applies to this
        // close.
        finish();
        applyBackTransition();
    }

    @Override
    public boolean onSearchRequested() {
        // The search key, and the onKeyUp path below, open the content drawer rather than the
        // system search.
        ContentDrawerActivity.open(this, true, -1);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
        // The window no longer turns the search key into onSearchRequested, so it is done here.
        return keyCode == android.view.KeyEvent.KEYCODE_SEARCH ? onSearchRequested() : super.onKeyUp(keyCode, event);
    }

    @Override
    public void startActivity(Intent intent) {
        // When canStart refuses, only a message is shown and no activity starts. The forward
        // animation is applied only to explicit intents for classes under flipboard.
        if (flipboard.util.AnimationUtil.canStart(this, intent)) {
            startingOtherActivity = true;
            super.startActivity(intent);
            applyForwardTransition(intent);
        } else {
            MessageHelper.showMessage(this, getString(R.string.cannot_start_activity));
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        startActivityForResultWithCallback(intent, requestCode, null);
    }

    /**
     * The callback is stored before the start so no result can arrive before it exists; a null
     * callback leaves any existing entry for that code in place.
     */
    public final void startActivityForResultWithCallback(Intent intent, int requestCode, ActivityResultCallback callback) {
        if (!flipboard.util.AnimationUtil.canStart(this, intent)) {
            MessageHelper.showMessage(this, getString(R.string.cannot_start_activity));
        } else {
            if (callback != null) {
                if (resultCallbacks == null) {
                    // Double-checked creation under this activity's lock; the map is also wrapped
                    // with Collections.synchronizedMap.
                    synchronized (this) {
                        if (resultCallbacks == null) {
                            resultCallbacks = Collections.synchronizedMap(new HashMap<Integer, ActivityResultCallback>());
                        }
                    }
                }
                resultCallbacks.put(requestCode, callback);
            }
            startingOtherActivity = true;
            super.startActivityForResult(intent, requestCode);
            applyForwardTransition(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result of 57 makes this activity finish as well, passing 57 to its own caller, so a
        // chain of these activities closes one after another.
        if (resultCode == 57) {
            activitiesLog.info("Got a result that says we should finish in %s", getClass());
            setResult(resultCode);
            finish();
        } else if (resultCallbacks != null) {
            // Removed before it is called, so each callback runs at most once.
            ActivityResultCallback callback = resultCallbacks.remove(Integer.valueOf(requestCode));
            if (callback != null) {
                callback.onActivityResult(requestCode, resultCode, data);
            }
        }
        // The superclass is called in every case, including after finish.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public final boolean isInForeground() {
        // True between onResume and onPause.
        return resumed;
    }

    /**
     * Override this to choose what view we check the visibility of.
     */
    public View getContentView() {
        // This view is used to switch animation on and off and is captured for bug reports.
        return findViewById(android.R.id.content);
    }

    protected void applyForwardTransition(Intent intent) {
        final ComponentName component = intent.getComponent();
        if (component != null && component.getClassName().startsWith("flipboard.")) {
            overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
        }
    }

    protected void applyBackTransition() {
        overridePendingTransition(R.anim.back_enter, R.anim.back_exit);
    }

    /** Adds the bug report, debug and settings items to the options menu. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Report bug needs both debug and internal mode; Debug needs debug mode; Settings is also
        // left out of the TOC screen's menu.
        if (appManager.debugMode && appManager.internalMode) {
            menu.add(getString(R.string.report_bug))
                    .setIcon(R.drawable.report_bug_icon);
        }
        if (appManager.debugMode) {
            menu.add("Debug").setIcon(R.drawable.debug_icon);
            if (!getClass().getName().equals(TOCActivity.class.getName())) {
                menu.add(R.string.settings).setIcon(R.drawable.settings_icon);
            }
        }
        return true;
    }

    /**
     * @return The section for bug reporting.
     */
    public flipboard.sync.Section getReportFeed() {
        // Subclasses override this; the default null sends no feed data.
        return null;
    }

    /**
     * @return The items to include in the message field.
     */
    public List<FeedItem2> getReportItems() {
        // Subclasses override this; null sends no item data.
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final CharSequence title = item.getTitle();
        // Items are matched by title text, so a subclass item with one of these titles would be
        // handled here.
        if (getString(R.string.report_bug).equals(title)) {
            flipboard.sync.Section feed = getReportFeed();
            List<FeedItem2> items = getReportItems();
            if (items == null) {
                reportBug(feed, null);
            } else {
                // Each item's toString is followed by a newline; items A and B give "A\nB\n".
                StringBuilder builder = new StringBuilder();
                for (FeedItem2 reportItem : items) {
                    builder.append(reportItem.toString());
                    builder.append("\n");
                }
                reportBug(feed, builder.toString());
            }
            return true;
        } else if ("Debug".equals(title)) {
            // Id 0 is the debug options dialog built in onCreateDialog.
            showDialog(0);
            return true;
        } else if (getResources().getString(R.string.settings).equals(title)) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return false;
    }

    protected String getReportProjectType() {
        return null;
    }

    protected String getReportPartnerId() {
        return null;
    }

    protected String getReportAmlUrl() {
        return null;
    }

    protected String getReportFeedId() {
        return null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Only id 0 builds a dialog; any other id returns null.
        switch (id) {
            case 0: {
                final CharSequence[] items = new CharSequence[] {
                        "Dump memory to sd",
                        "Dump Views",
                        "Dump Bitmaps",
                        "Garbage Collect",
                        "Dump Downloads",
                        "Dump Network",
                        "Purge Bitmaps",
                        "Purge Downloads",
                        "Test Search",
                        "Dump Sections",
                        "Dump Usage",
                        "Purge Usage",
                        "Upload Usage",
                        "Dump gl"
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Select debug option");
                // The listener gets the same array, so a tapped index can be matched to its label.
                builder.setItems(items, new DebugOptionsListener(this, items));
                dialog = builder.create();
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Masking removes the pointer index, so multi-touch down and up actions compare equal to
        // their base actions.
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_DOWN) {
            // A gesture is tracked from each down even while touches are dropped below.
            touchGesture = new TouchGesture(ev, flipEnabled, backGestureEnabled);
        }
        if (startingOtherActivity) {
            // While another activity is starting, events are not dispatched, so views see none of
            // them.
            return false;
        }
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // Once a gesture has finished, its remaining moves and the up are consumed so
                // views never see them.
                if (touchGesture != null && touchGesture.finished) return true;
                // A back swipe calls onBackPressed and consumes the event; after that the gesture
                // counts as finished.
                if (touchGesture != null && touchGesture.isBackGesture(ev) && backGestureEnabled) {
                    onBackPressed();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (touchGesture != null && touchGesture.finished) return true;
                touchGesture = null;
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    protected final void reportBugWithItem(flipboard.sync.Section feed, FeedItem2 item) {
        // A null item is passed on as null, so no item data is attached.
        reportBug(feed, item == null ? null : item.toString());
    }

    private void reportBug(flipboard.sync.Section feed, String item) {
        try {
            final File file = this.getCacheDir();
            final StringBuilder path = new StringBuilder(file.getAbsolutePath());
            // A slash is added only when the cache path lacks one, so the file name always follows
            // a single separator.
            if (path.charAt(path.length() - 1) != '/') {
                path.append("/");
            }
            path.append("report_bug_image.jpg");
            File bugFile = new File(path.toString());
            // Deleted and recreated so an image from an earlier report is not reused; if capture
            // fails, the empty file is not attached.
            bugFile.delete();
            bugFile.createNewFile();
            FlipPage page = Debug.screenshots.capture(getContentView());
            if (page != null) {
                Debug.saveImage(page.bitmap, bugFile);
                // The page goes back to the screenshot pool once its bitmap is saved.
                Debug.screenshots.release(page);
            }

            final Intent emailIntent = new Intent(this, ReportIssueActivity.class);
            if (page != null) {
                // Each extra is added only when it is non-null, so subclasses that override none
                // of the report getters send just the screenshot.
                emailIntent.putExtra(ReportIssueActivity.EXTRA_SCREENSHOT, bugFile);
            }

            String projectType = getReportProjectType();
            if (projectType != null) {
                emailIntent.putExtra("project_type", projectType);
            }
            String partnerId = getReportPartnerId();
            if (partnerId != null) {
                emailIntent.putExtra("flipmag_partner_id", partnerId);
            }
            String feedId = getReportFeedId();
            if (feedId != null) {
                emailIntent.putExtra("feed_id", feedId);
            }
            String amlUrl = getReportAmlUrl();
            if (amlUrl != null) {
                emailIntent.putExtra("aml_url", amlUrl);
            }
            if (feed != null) {
                emailIntent.putExtra("feed_data", feed.toString());
            }
            if (item != null) {
                emailIntent.putExtra("item_data", item);
            }

            // Goes through the overridden startActivity, so canStart and the forward animation
            // apply.
            startActivity(emailIntent);
        } catch (IOException e) {
            // If the file cannot be created, the error is logged and no report screen opens.
            activitiesLog.error(e);
        }
    }

    /**
     * If not null the transition will be paused and resumed with our lifecycle events.
     *
     * Only one transition per activity is supported.
     *
     * @param transition a transition, or null for no transition.
     */
    public final void setTransition(flipboard.gui.flip.FlipTransitionBase transition) {
        // Any call after a non-null transition is set throws, even a call with null; a null set
        // first can still be replaced.
        if (this.transition != null) {
            throw new RuntimeException("A second FlipTransitionBase was added to this activity, that is not supported");
        }
        this.transition = transition;
    }

    /** Shows list_screen titled title: a single-choice list of the labels, taps going to listener. */
    final ListView showChoices(int title, int labels, AdapterView.OnItemClickListener listener) {
        setContentView(R.layout.list_screen);
        ((FLLabelTextView) findViewById(R.id.title)).setText(getText(title));
        ListView list = (ListView) findViewById(R.id.list);
        // labels must be a string-array resource; its order becomes the click positions.
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, getResources().getStringArray(labels)));
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setOnItemClickListener(listener);
        return list;
    }

    public final MessageHelper messageHelper() {
        // Must run on the main thread, though the assert is checked only when assertions are
        // enabled.
        assert(appManager.isOnMainThread());
        if (messageHelper != null) {
            // The single helper is reused: whatever it was showing is cancelled before it is
            // returned.
            messageHelper.cancel();
        } else {
            messageHelper = new MessageHelper(this, '\0');
        }
        return messageHelper;
    }

    public final void showDialogSafely(AlertDialog.Builder builder) {
        // When not resumed, the builder is dropped without showing anything; errors from showing
        // are logged and swallowed.
        if (resumed) {
            // Only show dialogs while resumed, so no window is leaked when the user isn't looking.
            try {
                builder.create().show();
            } catch (Exception e) {
                Log.errorLog.error(e);
            }
        }
    }

    public final void dismissDialogSafely(DialogInterface dialog) {
        // When not resumed, the dialog is left open; errors from dismissing are logged and
        // swallowed.
        if (resumed) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                Log.errorLog.error(e);
            }
        }
    }

    /**
     * Triggered when the state of the network has become favorable in some way.
     *
     * Activities that create a network observer override this.
     */
    protected void handleNetworkReconnect() {
        // The default only logs an error, so an activity that creates a network observer without
        // overriding this reacts to nothing.
        Log.errorLog.error("onNetworkReconnect is not handled by %s", getClass());
    }
}
