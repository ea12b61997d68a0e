/*
 * Runs the first-run flow under Robolectric. start builds the launcher as a new user and the
 * FirstRunActivity it starts, drag feeds synthetic touches to the FlipView, and tile and
 * clickDialog act on category tiles and alert dialogs. The tests flip from the intro to the
 * category page, pick tiles, and finish online, offline or with nothing picked. They also sign in
 * from the intro, check that the flip position and the picks survive recreation, and check the
 * locale warning on a first screen.
 */
package flipboard.activities;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import flipboard.Await;
import flipboard.app.R;
import flipboard.gui.flip.FlipView;
import flipboard.sync.AppState;
import flipboard.sync.Section;
import flipboard.sync.SectionStore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    /** The launcher as a new user starts it, and the first run it leads into. */
    static ActivityController<FirstRunActivity> start() {
        TOCActivity toc = Robolectric.buildActivity(TOCActivity.class).setup().get();
        Intent next = shadowOf(toc).getNextStartedActivity();
        // A new user's launcher must start the first run; this is checked before the intent is
        // used.
        assertEquals(FirstRunActivity.class.getName(), next.getComponent().getClassName());
        // Returns the controller rather than the activity, so that a test can recreate it.
        return Robolectric.buildActivity(FirstRunActivity.class, next).setup();
    }

    static FlipView flipper(FirstRunActivity a) {
        // The flip view is the first child of the content root.
        return (FlipView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** A drag across part (1 = all) of the flip view; negative goes back. */
    static void drag(View v, float part) {
        // Sends a down at 95% of the width (5% when going back), then five moves and an up, all at
        // mid height. With part 1 the finger travels 0.9 of the width and ends at 5%; with part
        // 0.3 it ends at 68%, a travel of 27%.
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f, w = v.getWidth(), from = part > 0 ? 0.95f : 0.05f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * from, y, 0));
        for (int i = 1; i <= 5; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, w * (from - part * 0.9f * i / 5), y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 9, MotionEvent.ACTION_UP, w * (from - part * 0.9f), y, 0));
    }

    static View tile(View page, String title) {
        ViewGroup grid = page.findViewById(R.id.category_grid);
        // Scans the grid's children in order and returns the first tile whose title text matches
        // exactly.
        for (int i = 0; ; i++) {
            if (title.equals(((TextView) grid.getChildAt(i).findViewById(R.id.tile_title)).getText().toString())) {
                return grid.getChildAt(i);
            }
        }
    }

    static void clickDialog(int button) throws Exception {
        // Settles after the click so that work the button posts, such as finishing, has run before
        // the assertions.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Await.settle();
    }

    @Test
    public void introFlipsToCategoriesAndDoneCreatesLoadedSections() throws Exception {
        FirstRunActivity a = start().get();
        FlipView flipper = flipper(a);
        // The intro starts at position 0, and two full drags reach the category page at position
        // 2, whose view is child 3 of the flipper.
        assertEquals(0, flipper.getFlipPosition());
        assertEquals(View.VISIBLE, flipper.getChildAt(1).getVisibility());
        drag(flipper, 1);
        drag(flipper, 1);
        assertEquals(2, flipper.getFlipPosition());
        View page = flipper.getChildAt(3);
        assertEquals(View.VISIBLE, page.getVisibility());
        tile(page, "Sports").performClick();
        tile(page, "Technology").performClick();
        // News and Technology start out picked, so the clicks turn Sports on and Technology off,
        // as the text colors show.
        int selected = a.getResources().getColor(R.color.tile_text_selected);
        assertEquals(selected, ((TextView) tile(page, "Sports").findViewById(R.id.tile_title)).getCurrentTextColor());
        assertNotEquals(selected, ((TextView) tile(page, "Technology").findViewById(R.id.tile_title)).getCurrentTextColor());
        assertNotNull(((ImageView) tile(page, "Sports").findViewById(R.id.tile_image)).getDrawable());
        page.findViewById(R.id.continue_button).performClick();
        SectionStore store = AppState.instance.getSectionStore();
        // Waits until the store holds four sections, each with items, and the completion dialog
        // has appeared.
        Await.until("sections loaded", () -> {
            for (Object s : store.sections) {
                if (!((Section) s).hasItems()) return false;
            }
            return store.sections.size() == 4 && ShadowAlertDialog.getLatestAlertDialog() != null;
        });
        assertNotNull(store.getSection("news"));
        assertNotNull(store.getSection("sports"));
        assertNotNull(store.getSection("culture"));
        assertNotNull(store.coverStories.tocItem);
        // Confirming the dialog finishes the first run, and a later launcher start no longer opens
        // it.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertNull(shadowOf(Robolectric.buildActivity(TOCActivity.class).setup().get()).getNextStartedActivity());
    }

    @Test
    public void theFirstScreenWarnsOnlyOfWhatHolds() throws Exception {
        // Resets FlipboardActivity's private static dialogCheckCount by reflection before each
        // build, so that each SettingsActivity is treated as a first screen.
        java.lang.reflect.Field checks = FlipboardActivity.class.getDeclaredField("dialogCheckCount");
        checks.setAccessible(true);
        checks.setInt(null, 0);
        Robolectric.buildActivity(SettingsActivity.class).setup();
        assertNull("a supported system in English", ShadowAlertDialog.getLatestAlertDialog());
        checks.setInt(null, 0);
        // The default locale is French only while the second screen is built, and English again
        // afterwards; that build alone shows the unsupported-locale message.
        java.util.Locale.setDefault(java.util.Locale.FRENCH);
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        java.util.Locale.setDefault(java.util.Locale.ENGLISH);
        assertEquals(a.getString(R.string.unsupported_locale_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void skipAndSignInFromTheIntro() throws Exception {
        FirstRunActivity a = start().get();
        FlipView flipper = flipper(a);
        drag(flipper, 1);
        // Sign in on the intro starts LoginActivity, and skip jumps the flipper to the category
        // page.
        flipper.findViewById(R.id.sign_in_button).performClick();
        Intent signIn = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), signIn.getComponent().getClassName());
        flipper.findViewById(R.id.skip_button).performClick();
        assertEquals(2, flipper.getFlipPosition());
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, signIn);
        // Makes getCallingActivity in LoginActivity report the first run.
        shadowOf(login.get()).setCallingActivity(new ComponentName(a, FirstRunActivity.class));
        LoginActivity l = login.setup().get();
        ((TextView) l.findViewById(R.id.email_field)).setText("demo");
        ((TextView) l.findViewById(R.id.password_field)).setText("demo1234");
        l.findViewById(R.id.login_button).performClick();
        Await.until("signed in", l::isFinishing);
        // The login result is passed back by hand, and a signed-in result finishes the first run
        // for good.
        shadowOf(a).receiveResult(signIn, shadowOf(l).getResultCode(), null);
        assertTrue(a.isFinishing());
        assertNull(shadowOf(Robolectric.buildActivity(TOCActivity.class).setup().get()).getNextStartedActivity());
    }

    @Test
    public void doneOfflineKeepsThePicks() throws Exception {
        FirstRunActivity a = start().get();
        View page = flipper(a).getChildAt(3);
        tile(page, "Sports").performClick();
        // Picks made offline still become sections. The online flag is set back afterwards for
        // later tests.
        flipboard.sync.StateSyncRuleTest.setOnline(false);
        page.findViewById(R.id.continue_button).performClick();
        Await.until("the picked section", () -> AppState.instance.getSectionStore().getSection("sports") != null);
        flipboard.sync.StateSyncRuleTest.setOnline(true);
    }

    @Test
    public void doneWithNonePickedCreatesNothing() throws Exception {
        FirstRunActivity a = start().get();
        View page = flipper(a).getChildAt(3);
        tile(page, "News").performClick();
        tile(page, "Technology").performClick();
        // Clicking the two preset tiles leaves none picked, so the continue button is disabled and
        // doneSelecting is called directly.
        assertFalse(page.findViewById(R.id.continue_button).isEnabled());
        a.doneSelecting(page);
        Await.settle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Only one section exists then. Confirming the dialog finishes the screen and clears
        // do_first_launch.
        assertEquals(1, AppState.instance.getSectionStore().sections.size());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertFalse(a.prefs.getBoolean("do_first_launch", true));
    }

    @Test
    public void flipsLandPastHalfWayAndStayInRangeAcrossRecreate() throws Exception {
        ActivityController<FirstRunActivity> c = start();
        // A back drag at position 0 and a 27% forward drag both leave the position at 0, since a
        // flip lands only past half way. Three full drags then stop at position 2, the last page.
        drag(flipper(c.get()), -1);
        assertEquals(0, flipper(c.get()).getFlipPosition());
        drag(flipper(c.get()), 0.3f);
        assertEquals(0, flipper(c.get()).getFlipPosition());
        drag(flipper(c.get()), 1);
        drag(flipper(c.get()), 1);
        drag(flipper(c.get()), 1);
        assertEquals(2, flipper(c.get()).getFlipPosition());
        tile(flipper(c.get()).getChildAt(3), "Science").performClick();
        // After recreate, the position, the category page's visibility and the three picks (two
        // preset plus Science) all survive.
        c.recreate();
        assertEquals(2, flipper(c.get()).getFlipPosition());
        assertEquals(View.VISIBLE, flipper(c.get()).getChildAt(3).getVisibility());
        assertEquals(3, c.get().selected.size());
        // One back drag from the restored state lands on position 1.
        drag(flipper(c.get()), -1);
        assertEquals(1, flipper(c.get()).getFlipPosition());
    }
}
