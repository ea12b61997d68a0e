/*
 * Robolectric tests of the home-screen widget. After the app has loaded its home section, a placed
 * small or medium widget shows the newest item, its time and an image at a 1.5 aspect ratio. A tap
 * opens the TOC at that item, refresh moves to the next item, and the config screen schedules a
 * repeating alarm. Logout, or going offline with no cached images, shows a placeholder. setUp
 * clears the FlipboardWidgetManager singleton before each test. openApp, place and await are the
 * steps most tests share, and the last tests call pickItem and scheduleUpdates directly.
 */
package flipboard.widget;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import flipboard.Await;
import flipboard.activities.DetailActivity;
import flipboard.activities.TOCActivity;
import flipboard.activities.WidgetConfigActivity;
import flipboard.app.LocalBackendApp;
import flipboard.app.R;
import flipboard.json.InternedString;
import flipboard.model.FeedItem2;
import flipboard.sync.AppState;
import flipboard.sync.Section;
import flipboard.sync.StateSyncRuleTest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FlipboardWidgetTest {
    Application app;
    ShadowAppWidgetManager widgets;
    Section home;

    @Before
    public void setUp() {
        // Clearing the singleton keeps another test's offline mark and refresh state out of this
        // one.
        FlipboardWidgetManager.instance = null;
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    /** The app has been used: past the first run, the TOC has loaded the home section. */
    TOCActivity openApp() throws Exception {
        // Clearing do_first_launch skips the first-run flow, so the TOC goes straight to the home
        // section.
        AppState.instance.sharedPrefs.edit().putBoolean("do_first_launch", false).commit();
        TOCActivity toc = Robolectric.buildActivity(TOCActivity.class).setup().get();
        home = AppState.instance.getSectionStore().getDefaultSection();
        // Waiting until the refresh has finished keeps item(0) stable for the asserts.
        Await.until("home section", () -> home.hasItems() && !home.refreshing.get());
        return toc;
    }

    /** A device gives an explicit broadcast to the named provider only, Robolectric to all that match. */
    int place(Class<? extends FlipboardWidget> provider) {
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            // Receivers of other widget classes are unregistered, so only the given provider
            // handles the update, as on a device.
            if (w.broadcastReceiver instanceof FlipboardWidget && w.broadcastReceiver.getClass() != provider) {
                app.unregisterReceiver(w.broadcastReceiver);
            }
        }
        return widgets.createWidget(provider, R.layout.widget_compact);
    }

    FeedItem2 item(int i) {
        return (FeedItem2) home.items.get(i);
    }

    /** Item i's time of day as the widget writes it. */
    String time(int i) {
        // The item timestamp is in seconds, hence the factor of 1000; the format is a 12-hour
        // clock with AM/PM.
        return new SimpleDateFormat("hh:mm a").format(new Date(item(i).timestamp * 1000L));
    }

    String text(int id, int view) {
        TextView t = widgets.getViewFor(id).findViewById(view);
        // null means the shown layout has no such view; the placeholder has no title, which the
        // logout and offline tests rely on.
        return t == null ? null : t.getText().toString();
    }

    /** Until the widget shows item i with its refresh button back (the update's last step). */
    void await(int id, int i) throws Exception {
        String title = item(i).title.toString();
        // The refresh button comes back last, so a matching title alone could belong to an update
        // still in progress.
        Await.until("item " + i, () -> title.equals(text(id, R.id.widget_title))
                && widgets.getViewFor(id).findViewById(R.id.widget_refresh).getVisibility() == View.VISIBLE);
    }

    void click(int id, int view) {
        widgets.getViewFor(id).findViewById(view).performClick();
    }

    int showsNewest(Class<? extends FlipboardWidget> provider) throws Exception {
        openApp();
        int id = place(provider);
        await(id, 0);
        assertTrue(text(id, R.id.widget_time).endsWith(time(0)));
        Bitmap image = ((BitmapDrawable) ((ImageView) widgets.getViewFor(id).findViewById(R.id.widget_image)).getDrawable()).getBitmap();
        // 480 / 320 = 1.5, allowed to differ by 0.01.
        assertEquals(480f / 320, (float) image.getWidth() / image.getHeight(), 0.01f);
        return id;
    }

    @Test
    public void smallWidgetShowsTheHomeSectionsNewestItem() throws Exception {
        showsNewest(FlipboardWidgetSmall.class);
    }

    @Test
    public void mediumWidgetShowsTheHomeSectionsNewestItem() throws Exception {
        int id = showsNewest(FlipboardWidgetMedium.class);
        assertEquals(item(0).author.toString(), text(id, R.id.widget_subtitle));
    }

    @Test
    public void anItemWithoutAnAuthorShowsItsOwnTime() throws Exception {
        openApp();
        // With no author, the time line must still end with the item's own time.
        item(0).author = null;
        int id = place(FlipboardWidgetSmall.class);
        await(id, 0);
        assertTrue(text(id, R.id.widget_time).endsWith(time(0)));
    }

    @Test
    public void tapOpensTheTocAtTheItem() throws Exception {
        openApp();
        int id = place(FlipboardWidgetSmall.class);
        await(id, 0);
        click(id, R.id.widget);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(home.sectionId, open.getStringExtra("sid"));
        assertEquals(item(0).id.toString(), open.getStringExtra("item"));
        // Opening the TOC with that intent must start DetailActivity, and the newest item must
        // still be the one that was tapped.
        TOCActivity toc = Robolectric.buildActivity(TOCActivity.class, open).setup().get();
        assertEquals(DetailActivity.class.getName(), shadowOf(toc).getNextStartedActivity().getComponent().getClassName());
        assertSame(item(0), home.getNewestItem());
    }

    @Test
    public void refreshLoadsTheNextItem() throws Exception {
        openApp();
        int id = place(FlipboardWidgetMedium.class);
        await(id, 0);
        click(id, R.id.widget_refresh);
        await(id, 1);
        // not configured yet: the refresh also asks for the interval
        assertEquals(WidgetConfigActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void configScreenSchedulesTheAlarmThatUpdatesTheWidget() throws Exception {
        openApp();
        int id = place(FlipboardWidgetSmall.class);
        await(id, 0);
        WidgetConfigActivity config = Robolectric.buildActivity(WidgetConfigActivity.class).setup().get();
        ListView list = config.findViewById(R.id.list);
        // Row 1 picks the second interval; the alarm's interval is that array entry in seconds
        // times 1000.
        list.performItemClick(list, 1, 1);
        assertTrue(config.isFinishing());
        // Picking an interval also updates the widget, moving it to item 1; the alarm then moves
        // it to item 2.
        await(id, 1);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(app.getResources().getIntArray(R.array.widget_config_intervals)[1] * 1000L, alarm.interval);
        alarms.fireAlarm(alarm);
        await(id, 2);
    }

    @Test
    public void signingOutShowsThePlaceholderThatOpensTheToc() throws Exception {
        TOCActivity toc = openApp();
        int id = place(FlipboardWidgetSmall.class);
        await(id, 0);
        AppState.instance.logout(toc);
        // A null title means the placeholder layout is showing.
        Await.until("placeholder", () -> text(id, R.id.widget_title) == null);
        click(id, R.id.widget);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(TOCActivity.class.getName(), open.getComponent().getClassName());
        assertNull(open.getStringExtra("item"));
    }

    @Test
    public void offlineWithoutCachedImagesShowsThePlaceholderUntilBackOnline() throws Exception {
        openApp();
        for (Object o : home.items) {
            ((FeedItem2) o).image = InternedString.of(LocalBackendApp.backend.baseUrl + "/images/w" + System.nanoTime() + ".png");
        }
        StateSyncRuleTest.setOnline(false);
        int id = place(FlipboardWidgetMedium.class);
        // The manager marks itself offline and shows the placeholder; once back online it shows
        // item 0.
        Await.until("offline mark", () -> FlipboardWidgetManager.instance.offline);
        assertNull(text(id, R.id.widget_title));
        StateSyncRuleTest.setOnline(true);
        await(id, 0);
    }

    static FeedItem2 post(String id, int status, int width, String image) {
        FeedItem2 it = new FeedItem2();
        it.id = InternedString.of(id);
        it.type = "post";
        it.status = status;
        it.imageWidth = width;
        it.image = image == null ? null : InternedString.of(image);
        return it;
    }

    @Test
    public void pickSkipsUnusableItemsKeepsTheHistoryAndReshowsTheOldest() {
        FeedItem2 album = post("album", 0, 0, null);
        album.type = "album";
        album.references = List.of(post("ref", 0, 480, "http://h/ref.png"));
        Section s = new Section("s", "S", "flipboard", "i");
        // flagged (status 1), small (width 200) and none (no image) are skipped. album has no
        // image of its own but takes one from its 480-wide reference, so it is picked and its
        // image key is the reference's URL.
        s.setItems(List.of(post("flagged", 1, 480, "u"), post("small", 0, 200, "u"), post("none", 0, 480, null), album, post("b", 0, 480, "u")));
        assertSame(album, FlipboardWidgetManager.getInstance(app).pickItem(s));
        assertEquals("http://h/ref.png", FlipboardWidgetManager.getImageKey(album).toString());
        // A new instance still skips album, so the pick history outlives the singleton; with both
        // usable items shown, the third pick returns to album, the oldest.
        FlipboardWidgetManager.instance = null;
        assertEquals("b", FlipboardWidgetManager.getInstance(app).pickItem(s).id.toString());
        assertSame(album, FlipboardWidgetManager.getInstance(app).pickItem(s));
    }

    @Test
    public void alarmIsIgnoredRightAfterARefreshAndCancelledWithoutWidgets() {
        FlipboardWidgetManager m = FlipboardWidgetManager.getInstance(app);
        // Schedules a one-hour repeating alarm.
        m.scheduleUpdates(3600000, true);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // A refresh just now makes the alarm a no-op, so it stays scheduled.
        m.lastRefreshTime = System.currentTimeMillis();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // The main looper is idled so the alarm's broadcast is handled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarms.getScheduledAlarms().size());
        // With no recent refresh the alarm is handled, and since no widget is placed it is
        // cancelled while the stored interval is kept.
        m.lastRefreshTime = 0;
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(3600000, m.getUpdateInterval());
    }
}
