/*
 * Drives the launcher's table of contents. firstRun walks a fresh install through the first-run
 * screen and waits until every section has an item for its tile. The tests then find tiles by
 * their text and tap, edit, delete and drag them, and check the label tile that opens the content
 * drawer. Sections live in the shared SectionStore, so assertions read the store and the rendered
 * page side by side.
 */
package flipboard.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import flipboard.Await;
import flipboard.app.R;
import flipboard.gui.TOCPage;
import flipboard.sync.AppState;
import flipboard.sync.Section;
import flipboard.sync.SectionStore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TocTest {
    /** The launcher after a first run with the default picks, back in front. */
    static TOCActivity afterFirstRun() throws Exception {
        return firstRun().get();
    }

    static ActivityController<TOCActivity> firstRun() throws Exception {
        // With nothing picked yet, setting up the table of contents immediately starts
        // FirstRunActivity. Its intent is replayed into a real activity.
        ActivityController<TOCActivity> toc = Robolectric.buildActivity(TOCActivity.class).setup();
        FirstRunActivity first = Robolectric.buildActivity(FirstRunActivity.class, shadowOf(toc.get()).getNextStartedActivity()).setup().get();
        // The table of contents goes through pause and stop while first run is in front, and
        // restart and resume afterwards, as the real lifecycle would.
        toc.pause().stop();
        first.findViewById(R.id.continue_button).performClick();
        // The continue button raises its confirm dialog asynchronously, hence the wait.
        Await.until("first run dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        toc.restart().resume();
        // Each section's tocItem is the newest item its tile shows. Tests read tiles only once all
        // of these are set.
        Await.until("sections loaded", () -> {
            for (Object s : AppState.instance.getSectionStore().sections) {
                if (((Section) s).tocItem == null) return false;
            }
            return true;
        });
        return toc;
    }

    static void tap(View v) {
        // Sends a down and an up at the view's centre, 10 ms apart, so touch handlers run and not
        // only click listeners. Idling the looper then runs what the touch-up posted.
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static String texts(View v) {
        // Flattens a view tree depth-first and wraps each TextView's text in newlines. A search
        // for "\nNews\n" therefore matches a whole label line, not text that only contains the
        // word. Views that are neither TextView nor ViewGroup add nothing.
        if (v instanceof TextView) return "\n" + ((TextView) v).getText() + "\n";
        String all = "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) all += texts(((ViewGroup) v).getChildAt(i));
        return all;
    }

    static ViewGroup tile(TOCActivity a, String title) {
        // Only the page currently shown is searched. The method returns null when no tile there
        // has the title as a full line.
        TOCPage page = a.tocView.currentTocPage();
        for (int i = 0; i < page.getChildCount(); i++) {
            if (texts(page.getChildAt(i)).contains("\n" + title + "\n")) return (ViewGroup) page.getChildAt(i);
        }
        return null;
    }

    static View deleteButton(ViewGroup tile) {
        // Returns the first ImageView among the tile's direct children.
        for (int i = 0; ; i++) {
            if (tile.getChildAt(i) instanceof ImageView) return tile.getChildAt(i);
        }
    }

    @Test
    public void tilesShowTheNewestItemOfEachSection() throws Exception {
        TOCActivity a = afterFirstRun();
        SectionStore store = AppState.instance.getSectionStore();
        assertEquals(4, store.sections.size());
        // One child per section plus a final label tile, which is why index 4 is the label when
        // there are four sections.
        assertEquals(store.sections.size() + 1, a.tocView.currentTocPage().getChildCount());
        for (Object o : store.sections) {
            Section s = (Section) o;
            // Child 1 of a tile holds the newest item: an ImageView at child 0 and the item's
            // title text.
            ViewGroup tile = (ViewGroup) tile(a, s.getTitle(a)).getChildAt(1);
            assertTrue(texts(tile).contains("\n" + s.tocItem.getTitle() + "\n"));
            assertNotNull(((ImageView) tile.getChildAt(0)).getDrawable());
        }
        Section news = store.getSection("news");
        String old = news.tocItem.getTitle();
        // Dropping the first two items and refreshing makes a different item newest. The tile must
        // then show the new title and lose the old one.
        news.setItems(news.items.subList(2, news.items.size()));
        news.refresh();
        Await.until("new tile", () -> texts(tile(a, "News")).contains(news.tocItem.getTitle()) && !texts(tile(a, "News")).contains(old));
    }

    @Test
    public void aSectionAddedInTheDrawerLoadsBackOnTheToc() throws Exception {
        ActivityController<TOCActivity> toc = firstRun();
        ((ViewGroup) toc.get().tocView.currentTocPage().getChildAt(4)).getChildAt(0).performClick();
        toc.pause().stop();
        ContentDrawerActivity drawer = ContentDrawerTest.open(shadowOf(toc.get()).getNextStartedActivity());
        // Position 5 and row 0 in the drawer add the section that later appears under the id
        // "sports". The table of contents must then load that section's newest item on resume.
        ContentDrawerTest.tap(drawer, 5);
        ContentDrawerTest.row(ContentDrawerTest.page(drawer), 0).findViewById(R.id.addButton).performClick();
        toc.restart().resume();
        Section sports = AppState.instance.getSectionStore().getSection("sports");
        Await.until("sports tile with its newest item", () -> sports.tocItem != null && texts(tile(toc.get(), "Sports")).contains(sports.tocItem.getTitle()));
    }

    @Test
    public void tapOpensTheSectionOrTheServiceLogin() throws Exception {
        TOCActivity a = afterFirstRun();
        tap(tile(a, "News"));
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(SectionActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("news", open.getStringExtra("sid"));
        // A service section that needs an account link; tapping its tile opens the service login
        // instead of the section.
        AppState.instance.getSectionStore().addSection(new Section("twitter", "Twitter", "twitter", null), true);
        Await.until("twitter tile", () -> tile(a, "Twitter") != null);
        tap(tile(a, "Twitter"));
        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals(ServiceLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("twitter", login.getStringExtra("service"));
        ServiceLoginActivity l = Robolectric.buildActivity(ServiceLoginActivity.class, login).setup().get();
        ((TextView) l.findViewById(R.id.email_field)).setText("rayreader");
        ((TextView) l.findViewById(R.id.password_field)).setText("tweet1234");
        l.findViewById(R.id.login_button).performClick();
        Await.until("service login", l::isFinishing);
        // Delivers the login's result code back to the table of contents, as onActivityResult
        // would. The table of contents must then open the section.
        shadowOf(a).receiveResult(login, shadowOf(l).getResultCode(), null);
        assertEquals("twitter", shadowOf(a).getNextStartedActivity().getStringExtra("sid"));
    }

    @Test
    public void editModeDeletesASectionAfterItsDialog() throws Exception {
        TOCActivity a = afterFirstRun();
        // Menu item 1 turns edit mode on. A tile tap while editing only leaves edit mode and
        // starts nothing.
        shadowOf(a).clickMenuItem(1);
        assertTrue(a.tocView.isEditing());
        tap(tile(a, "News"));
        assertFalse(a.tocView.isEditing());
        assertNull(shadowOf(a).getNextStartedActivity());
        shadowOf(a).clickMenuItem(1);
        deleteButton(tile(a, "Culture")).performClick();
        // The negative button keeps the section. Only the positive button removes it from the
        // store and from the page.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Await.settle();
        assertNotNull(AppState.instance.getSectionStore().getSection("culture"));
        deleteButton(tile(a, "Culture")).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.settle();
        assertNull(AppState.instance.getSectionStore().getSection("culture"));
        assertNull(tile(a, "Culture"));
        // Back must not finish the activity here.
        a.onBackPressed();
        assertFalse(a.tocView.isEditing() || a.isFinishing());
    }

    @Test
    public void aMovedSectionKeepsItsPlaceAfterARestart() throws Exception {
        TOCActivity a = afterFirstRun();
        View from = tile(a, "Culture"), to = tile(a, "News");
        long t = SystemClock.uptimeMillis();
        // Presses 20 px inside the culture tile, long-clicks to start a drag, then moves and
        // releases over the news tile. The culture section should end at store index 1.
        a.tocView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from.getLeft() + 20, from.getTop() + 20, 0));
        from.performLongClick();
        a.tocView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, to.getLeft() + 20, to.getTop() + 20, 0));
        a.tocView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, to.getLeft() + 20, to.getTop() + 20, 0));
        Await.settle();
        assertEquals("culture", ((Section) AppState.instance.getSectionStore().sections.get(1)).sectionId);
        // Re-running the application's onCreate rebuilds the app state from what was saved. A
        // fresh table of contents must still place the tile at child 1.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals("culture", ((Section) AppState.instance.getSectionStore().sections.get(1)).sectionId);
        TOCActivity again = Robolectric.buildActivity(TOCActivity.class).setup().get();
        Await.settle();
        assertSame(tile(again, "Culture"), again.tocView.currentTocPage().getChildAt(1));
    }

    @Test
    public void labelCountsTheNextPagesAndOpensTheDrawer() throws Exception {
        TOCActivity a = afterFirstRun();
        // With four sections on one page, the label reads "Add sections" and opens the drawer with
        // "sections" false.
        View label = ((ViewGroup) a.tocView.currentTocPage().getChildAt(4)).getChildAt(0);
        assertTrue(texts(label).contains("Add sections"));
        label.performClick();
        Intent drawer = shadowOf(a).getNextStartedActivity();
        assertEquals(ContentDrawerActivity.class.getName(), drawer.getComponent().getClassName());
        assertFalse(drawer.getBooleanExtra("sections", true));
        SectionStore store = AppState.instance.getSectionStore();
        store.addSection(new Section("sports", "Sports", "flipboard", null), true);
        store.addSection(new Section("science", "Science", "flipboard", null), true);
        // Six sections give six children: five tiles plus the label. The sixth section moves to
        // the next page, so the label reads "1 more sections" and opens the drawer with "sections"
        // true.
        Await.until("two pages", () -> a.tocView.currentTocPage().getChildCount() == 6);
        label = ((ViewGroup) a.tocView.currentTocPage().getChildAt(5)).getChildAt(0);
        assertTrue(texts(label).contains("1 more sections"));
        label.performClick();
        assertTrue(shadowOf(a).getNextStartedActivity().getBooleanExtra("sections", false));
        // Dragging to page 1 shows the sixth section's tile there.
        FirstRunTest.drag(a.tocView, 1);
        assertEquals(1, a.tocView.getFlipPosition());
        assertNotNull(tile(a, "Science"));
    }
}
