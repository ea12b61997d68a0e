/*
 * Tests for the section screen: paging through items, refresh, reloading after going back online,
 * and the batching of read marks sent to the backend. The static helpers, which other tests also
 * use, open a section as the TOC would, count and read the flip view's pages, and fetch backend
 * paths as the signed-in user. The backend's flagItem call drops an item from the feed, and the
 * refresh tests use that to see a new list arrive. Read marks collect in pendingMarks and go out
 * one batch at a time, guarded by markingAsRead.
 */
package flipboard.activities;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;
import java.util.Scanner;

import flipboard.Await;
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
public class SectionActivityTest {
    /** Opens a section of the user's store with the intent the TOC sends, once its items show. */
    static ActivityController<SectionActivity> open(String id, String title, String service) throws Exception {
        // Adding the section with true puts it in the store; createIntent then gives the intent
        // the TOC would send.
        Section section = AppState.instance.getSectionStore().addSection(new Section(id, title, service, null), true);
        ActivityController<SectionActivity> c = Robolectric.buildActivity(SectionActivity.class, section.createIntent(RuntimeEnvironment.getApplication())).setup();
        // Items arrive asynchronously, and returning only once a page exists lets callers read
        // rows at once.
        Await.until("items of " + id, () -> pageCount(c.get()) > 0);
        return c;
    }

    /** The flip view's first child is its drawing surface, the pages follow. */
    static int pageCount(SectionActivity a) {
        // For example, 5 children means 4 pages, and a lone drawing surface gives 0.
        return a.pages.getChildCount() - 1;
    }

    static View row(SectionActivity a, int page, int row) {
        // page + 1 skips the drawing surface at index 0.
        return ((ViewGroup) a.pages.getChildAt(page + 1)).getChildAt(row);
    }

    static String title(SectionActivity a, int page, int row) {
        return ((TextView) row(a, page, row).findViewById(R.id.itemTitle)).getText().toString();
    }

    /** GETs a backend path as this user; the reply's text. */
    static String backend(String path) throws Exception {
        // The path must already hold a query, since the uid is appended with "&".
        try (Scanner s = new Scanner(new URL(LocalBackendApp.backend.baseUrl + path + "&userid=" + AppState.instance.getSectionStore().uid).openStream(), "UTF-8")) {
            // The "\A" delimiter makes the whole reply one token; an empty reply yields "".
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }

    /** The item as the backend now sends it to this user (its JSON line). */
    static String serverItem(String section, String id) throws Exception {
        // updateFeed replies with one JSON item per line; the first line naming the id is
        // returned, or "" when none does.
        for (String line : backend("/v1/users/updateFeed?limit=30&sections=" + section).split("\n")) {
            if (line.contains("\"id\":\"" + id + "\"")) {
                return line;
            }
        }
        return "";
    }

    @Test
    public void itemsShowAndPageOn() throws Exception {
        SectionActivity a = open("news", "News", "flipboard").get();
        // The first load fills 4 pages.
        assertEquals(4, pageCount(a));
        assertEquals("City council approves new riverside park", title(a, 0, 0));
        for (int i = 0; i < 3; i++) {
            // Flipping to the last loaded page fetches the rest and adds a fifth page; the 22
            // items are then the whole section, and it reports its end.
            a.pages.flipToNextPage();
        }
        Await.until("the items after the last page", () -> pageCount(a) == 5);
        assertEquals(22, a.currentSection.items.size());
        assertTrue(a.currentSection.isEof());
    }

    @Test
    public void refreshShowsTheBackendsList() throws Exception {
        SectionActivity a = open("tech", "Technology", "flipboard").get();
        String third = title(a, 0, 2);
        // Flagging tech-2 as spam makes the refreshed list drop it, so the old third item moves up
        // to second place.
        backend("/v1/social/flagItem?oid=tech-2&type=spam");
        assertTrue(shadowOf(a).clickMenuItem(SectionActivity.MENU_REFRESH));
        Await.until("the list without the flagged item", () -> title(a, 0, 1).equals(third));
    }

    @Test
    public void backOnlineTheSectionLoadsAgain() throws Exception {
        SectionActivity a = open("culture", "Culture", "flipboard").get();
        String second = title(a, 0, 1);
        // The flag is set while the app is offline; coming back online reloads the section, and
        // the old second item becomes the first.
        StateSyncRuleTest.setOnline(false);
        backend("/v1/social/flagItem?oid=culture-1&type=spam");
        StateSyncRuleTest.setOnline(true);
        Await.until("the section loaded again", () -> title(a, 0, 0).equals(second));
    }

    @Test
    public void readMarksGoInOneBatchAndUnreadOnlyLeavesThemOut() throws Exception {
        ActivityController<SectionActivity> c = open("sports", "Sports", "flipboard");
        SectionActivity a = c.get();
        String eleventh = title(a, 2, 0);
        // Showing the opening page queues 5 marks without sending them.
        assertEquals(5, a.pendingMarks.size());
        // Pausing sends the queue as one batch, after which sports-5 is read and sports-6 is not.
        c.pause();
        Await.until("the batch sent", () -> a.pendingMarks.isEmpty() && !a.markingAsRead.get());
        assertTrue(serverItem("sports", "sports-5").contains("\"read\":true"));
        assertTrue(serverItem("sports", "sports-6").contains("\"read\":false"));
        c.resume();
        // the page seen just before is left out too
        a.pages.flipToNextPage();
        assertTrue(shadowOf(a).clickMenuItem(SectionActivity.MENU_UNREAD_ONLY));
        Await.until("the unread items", () -> pageCount(a) > 0 && title(a, 0, 0).equals(eleventh));
        // Unread-only mode switches to a section id of the form "unread/<id>"; picking the entry
        // again returns to the plain id and its 4 pages.
        assertEquals("unread/sports", a.currentSection.sectionId);
        shadowOf(a).clickMenuItem(SectionActivity.MENU_UNREAD_ONLY);
        Await.until("all items again", () -> pageCount(a) == 4 && a.currentSection.sectionId.equals("sports"));
    }

    @Test
    public void oneBatchAtATimeAndMarksQueuedMeanwhileGoNext() throws Exception {
        SectionActivity a = open("science", "Science", "flipboard").get();
        // The first call sends the marks of page 0; page 1's marks are queued while that batch is
        // out, so the second call leaves them pending, 5 of them, until the third call sends them.
        a.markAsRead(null);
        a.onPageShown(1);
        a.markAsRead(null);
        Await.until("the first batch answered", () -> !a.markingAsRead.get());
        assertEquals(5, a.pendingMarks.size());
        a.markAsRead(null);
        Await.until("the second batch answered", () -> a.pendingMarks.isEmpty());
        assertTrue(serverItem("science", "science-10").contains("\"read\":true"));
        FeedItem2 unknown = new FeedItem2();
        unknown.id = InternedString.of("no-such-item");
        unknown.markable = true;
        // A markable item the backend does not know makes its batch fail, and its mark stays in
        // pendingMarks.
        a.markAsRead(unknown);
        a.markAsRead(null);
        Await.until("the failed batch answered", () -> !a.markingAsRead.get());
        assertTrue(a.pendingMarks.containsKey(unknown.id));
    }
}
