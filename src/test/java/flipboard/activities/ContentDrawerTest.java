/*
 * Drives ContentDrawerActivity through Robolectric against the local backend. open builds the
 * screen and waits for the guide, page gets the drawer page the flipper shows, row and tap build
 * and click list rows, and title, message and find read the results. The tests chain taps to walk
 * into nested guide pages, searches, follows and account actions, then check the section store and
 * the intents that were started.
 */
package flipboard.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import flipboard.Await;
import flipboard.app.R;
import flipboard.gui.ContentDrawerView;
import flipboard.gui.TocLabelView;
import flipboard.json.EventParams;
import flipboard.sync.Account;
import flipboard.sync.AccountListener;
import flipboard.sync.AppState;
import flipboard.sync.Section;
import flipboard.sync.SectionStore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContentDrawerTest {
    static ContentDrawerActivity open(Intent intent) throws Exception {
        ContentDrawerActivity a = Robolectric.buildActivity(ContentDrawerActivity.class, intent).setup().get();
        // the first screen of a run fetches the guide (once a process)
        AppState.instance.onFirstLaunch();
        // The guide arrives from the backend after setup, so the test waits until the root page
        // holds more than seven rows.
        Await.until("guide from the backend", () -> a.rootPage.getAdapter().getCount() > 7);
        return a;
    }

    static ContentDrawerActivity open() throws Exception {
        // Builds the screen without a starting intent.
        return open(null);
    }

    static ContentDrawerView page(ContentDrawerActivity a) {
        // The current page is the top of the flipper's stack, so it changes as taps push pages and
        // back pops them.
        return a.flipper.getCurrentPage();
    }

    static View row(ContentDrawerView page, int i) {
        // Asks the adapter for a row with no view to reuse, instead of reading the list's
        // children, so a row can be built even when the list has not laid it out.
        return page.listView.getAdapter().getView(i, null, page.listView);
    }

    static void tap(ContentDrawerActivity a, int i) {
        ContentDrawerView p = page(a);
        // Passes the position as the row id too. The click goes to whichever page is current at
        // the time of the call.
        p.listView.performItemClick(row(p, i), i, i);
    }

    static String title(ContentDrawerView p) {
        return ((TextView) p.findViewById(R.id.titleText)).getText().toString();
    }

    static String message(ContentDrawerView p) {
        TextView t = (TextView) p.findViewById(R.id.messageText);
        // Returns null while the message view is hidden; the tests use this to tell search results
        // from a message.
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
    }

    /**
     * Depth-first search that returns the first view of the given type, the root itself included,
     * or null when none matches.
     */
    static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    @Test
    public void opensFromSearchKeyAndTocLabel() throws Exception {
        SectionStore store = AppState.instance.getSectionStore();
        for (String id : new String[] {"news", "tech", "sports", "science", "culture", "author/marialopez"}) {
            store.addSection(new Section(id, id, "flipboard", null), true);
        }
        // Clearing do_first_launch keeps TOCActivity from starting the first run, so its keys and
        // label lead to the drawer.
        AppState.instance.sharedPrefs.edit().putBoolean("do_first_launch", false).commit();
        TOCActivity toc = Robolectric.buildActivity(TOCActivity.class).setup().get();
        // The search key opens the drawer already open, with focus in the search field.
        toc.onKeyUp(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));
        ContentDrawerActivity a = open(shadowOf(toc).getNextStartedActivity());
        assertTrue(a.drawer.isOpened());
        assertTrue(a.searchField.hasFocus());
        // The section label on the contents screen opens the drawer on the reader's own sections,
        // a page of seven rows here.
        find(toc.getWindow().getDecorView(), TocLabelView.class).performClick();
        ContentDrawerActivity b = open(shadowOf(toc).getNextStartedActivity());
        assertTrue(b.drawer.isOpened());
        assertEquals("My Sections", title(page(b)));
        assertEquals(7, page(b).getAdapter().getCount());
    }

    @Test
    public void guidePageOpensAndGoesBack() throws Exception {
        ContentDrawerActivity a = open();
        // Row 3 of the root page is the News guide entry. Tapping it pushes a second page of six
        // rows onto the flipper.
        tap(a, 3);
        assertEquals(2, a.flipper.getChildCount());
        assertEquals("News", title(page(a)));
        assertEquals(6, page(a).getAdapter().getCount());
        // The first back pops the pushed page. A second back, with only the root left, closes the
        // drawer, and that finishes the activity.
        a.onBackPressed();
        assertEquals(1, a.flipper.getChildCount());
        a.onBackPressed();
        Await.until("closed drawer ends the screen", a::isFinishing);
    }

    @Test
    public void rowOpensSection() throws Exception {
        ContentDrawerActivity a = open();
        tap(a, 3);
        // Row 0 of the News page opens the section itself, passing its id in the sid extra.
        tap(a, 0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SectionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("news", next.getStringExtra("sid"));
    }

    @Test
    public void searchListsResults() throws Exception {
        ContentDrawerActivity a = open();
        ContentDrawerView p = page(a);
        a.searchField.setText("comet");
        a.findViewById(R.id.searchButton).performClick();
        // The message view hides once results arrive. While results show, the list uses an adapter
        // different from the page's own.
        Await.until("results", () -> message(p) == null);
        assertNotSame(p.getAdapter(), p.listView.getAdapter());
        assertTrue(p.listView.getAdapter().getCount() > 0);
        tap(a, 0);
        assertEquals(SectionActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Back leaves the search results and restores the page's adapter without finishing the
        // screen.
        a.onBackPressed();
        assertSame(p.getAdapter(), p.listView.getAdapter());
        assertFalse(a.isFinishing());
        // The nanoTime suffix makes a query that no content can match, and the no-results message
        // must quote it.
        a.searchField.setText("zzqx" + System.nanoTime());
        a.findViewById(R.id.searchButton).performClick();
        Await.until("no results", () -> message(p) != null && message(p).contains("zzqx"));
        assertEquals(0, p.listView.getAdapter().getCount());
        // A blank query returns to the page's own list at once, with no wait, and shows popular
        // searches.
        a.searchField.setText("  ");
        a.findViewById(R.id.searchButton).performClick();
        assertSame(p.getAdapter(), p.listView.getAdapter());
        assertTrue(message(p).startsWith("Popular searches: "));
    }

    @Test
    public void plusAddsSection() throws Exception {
        ContentDrawerActivity a = open();
        tap(a, 3);
        // The plus button shows only for a section that is not yet followed, and it hides once the
        // section is stored.
        View add = row(page(a), 0).findViewById(R.id.addButton);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        assertNotNull(AppState.instance.getSectionStore().getSection("news"));
        assertEquals(View.GONE, row(page(a), 0).findViewById(R.id.addButton).getVisibility());
        a.onBackPressed();
        // Back at the root, row 0 leads to the reader's sections, where the new section is the
        // second row.
        tap(a, 0);
        assertEquals("news", page(a).getAdapter().getFeedItem(1).getTitle().toLowerCase());
    }

    @Test
    public void unfollowRemovesSection() throws Exception {
        SectionStore store = AppState.instance.getSectionStore();
        store.addSection(new Section("tech", "Technology", "flipboard", null), true);
        ContentDrawerActivity a = open();
        tap(a, 0);
        // With one followed section, the reader's page has two rows. The action button switches
        // the page so that tapping the section's row removes it.
        assertEquals(2, page(a).getAdapter().getCount());
        page(a).findViewById(R.id.actionButton).performClick();
        tap(a, 1);
        assertNull(store.getSection("tech"));
        assertEquals(1, page(a).getAdapter().getCount());
    }

    @Test
    public void scrollLoadsNextPage() throws Exception {
        SectionStore store = AppState.instance.getSectionStore();
        // Signs in with the demo account. The listener is empty, so the test watches the store for
        // the account instead.
        AppState.instance.getUpdateManager().login(store, "demo", "demo1234", false, new AccountListener() {
            public void onSuccess(EventParams result) {
            }

            public void onFailure(String message) {
            }
        });
        Await.until("signed in", () -> store.getAccount("flipboard") != null);
        ContentDrawerActivity a = open();
        tap(a, 1);
        tap(a, 0);
        // Root row 1 and then its row 0 lead to the own service's page of nine rows; its last row,
        // row 8, opens a paged list of authors.
        Await.until("own service's page", () -> page(a).getAdapter().getCount() == 9);
        tap(a, 8);
        ContentDrawerView authors = page(a);
        Await.until("first page of authors", () -> authors.getAdapter().getCount() == 10);
        // Selecting the last of the first ten rows loads a further page, which brings the count to
        // 17. Selecting row 16 afterwards must not load more, as the settle and the final check
        // show.
        authors.listView.setSelection(9);
        Await.until("next page of authors", () -> authors.getAdapter().getCount() == 17);
        authors.listView.setSelection(16);
        Await.settle();
        assertEquals(17, authors.getAdapter().getCount());
    }

    @Test
    public void signedInReaderLogsOutFromTheOwnServicePage() throws Exception {
        LoginTest.signUp();
        AppState.instance.sharedPrefs.edit().putBoolean("do_first_launch", false).commit();
        TOCActivity toc = Robolectric.buildActivity(TOCActivity.class).setup().get();
        ContentDrawerActivity a = open();
        tap(a, 1);
        tap(a, 0);
        // When signed in, the own service's page starts with a Log out row. Tapping it closes both
        // screens, signs the reader out and sets do_first_launch again.
        assertEquals("Log out", page(a).getAdapter().getFeedItem(0).getTitle());
        tap(a, 0);
        Await.until("screens closed", () -> toc.isFinishing() && a.isFinishing());
        assertFalse(AppState.instance.getSectionStore().isSignedIn());
        assertTrue(AppState.instance.sharedPrefs.getBoolean("do_first_launch", false));
    }

    @Test
    public void serviceRowWithoutAccountAndHandleTap() throws Exception {
        ContentDrawerActivity a = open();
        tap(a, 1);
        tap(a, 0);
        // Without an account the own service's page has two rows, and its first row starts
        // LoginActivity.
        assertEquals(2, page(a).getAdapter().getCount());
        tap(a, 0);
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // A down and an up at the same point near the top-left corner form a tap, which closes the
        // drawer and then ends the screen.
        a.drawer.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        a.drawer.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertFalse(a.drawer.isOpened());
        Await.until("closed drawer ends the screen", a::isFinishing);
    }

    @Test
    public void unfollowLinkedServiceAsksAndCanKeepIt() throws Exception {
        SectionStore store = AppState.instance.getSectionStore();
        Account account = new Account();
        account.username = "twitter";
        store.saveAccount(account);
        // Saving the account completes asynchronously, so the test waits for it before adding the
        // linked section.
        Await.until("account kept", () -> store.getAccount("twitter") != null);
        store.addSection(new Section("twitter", "Twitter", "twitter", null), true);
        ContentDrawerActivity a = open();
        tap(a, 0);
        page(a).findViewById(R.id.actionButton).performClick();
        // Unfollowing a section whose service has a linked account removes the section at once and
        // shows a dialog. Its negative button brings the section back.
        tap(a, 1);
        assertNull(store.getSection("twitter"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Stop following your Twitter feed? Your account stays linked.", shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Await.until("kept", () -> store.getSection("twitter") != null);
    }
}
