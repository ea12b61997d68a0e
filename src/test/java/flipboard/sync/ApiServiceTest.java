/*
 * Runs ApiService requests against the backend the app points at, as the screens start them. Each
 * call hands one Got to the request as its callback and waits until its done flag is set. value()
 * then fails the test if an error came back. Section updates are awaited until items are set,
 * refreshing is false and the update manager has no active tasks. Tests that act as a user first
 * sign up a fresh account, so the store's uid is a new user.
 */
package flipboard.sync;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import flipboard.Await;
import flipboard.app.LocalBackendApp;
import flipboard.json.EventParams;
import flipboard.json.InternedString;
import flipboard.model.FeedItem2;
import flipboard.model.FeedSection;
import flipboard.model.SearchItem;
import flipboard.model.SectionResponse;
import flipboard.model.UserInfo;
import flipboard.model.UserState;

import static org.junit.Assert.*;

/** The backend jobs through ApiService, as the screens start them, against the stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ApiServiceTest {
    ApiService api;
    SectionStore store;
    String base;

    /** Every callback of the tasks in one: the value or the error that came back. */
    static final class Got implements ResultCallback, ShareListener, UrlCallback, UploadCallback, AccountListener,
            FlapListener, ResultListener, Callback {
        /**
         * Search results arrive one per onResult(SearchItem). onComplete then publishes the whole
         * list as the value.
         */
        final List<SearchItem> found = new ArrayList<>();
        /**
         * These fields are volatile because callbacks may run on other threads while Await polls
         * done. The result is written before done in every path.
         */
        volatile Object value;
        volatile String error;
        volatile boolean done;

        public void onSuccess(EventParams r) { onObject(r); }
        public void onObject(Object o) { value = o; done = true; }
        public void onFailure(String m) { error = m; done = true; }
        public void onError(String m) { onFailure(m); }
        /**
         * A thrown error is kept as its toString, so error holds both the class and the message.
         */
        public void onError(Throwable t) { onFailure(t.toString()); }
        public void onResult(SectionResponse r) { onObject(r); }
        public void onResult(boolean changed) { onObject(changed); }
        public void onResult(SearchItem item) { found.add(item); }
        public void onComplete() { onObject(found); }

        <T> T value() {
            // An error fails the test with the server's message. The cast is unchecked, so a wrong
            // type only fails where the caller uses it.
            assertNull(error);
            return (T) value;
        }

        EventParams ok() {
            return value();
        }

        int n(String key) {
            // Any Number subtype the reply holds is narrowed to an int.
            return ((Number) ok().get(key)).intValue();
        }
    }

    /**
     * Does not check success. Callers read value(), ok() or error, depending on what the test
     * expects.
     */
    static Got call(Consumer<Got> request) throws Exception {
        Got g = new Got();
        request.accept(g);
        Await.until("the reply", () -> g.done);
        return g;
    }

    @Before
    public void setUp() {
        api = AppState.instance.getSectionSource();
        store = AppState.instance.getSectionStore();
        base = LocalBackendApp.backend.baseUrl;
    }

    String signUp() throws Exception {
        // A nanoTime name cannot be taken already. Creating the account also signs the store in as
        // the new user.
        String name = "ann" + System.nanoTime();
        call(g -> api.createAccount(store, name, "secret12", name + "@example.com", "Ann", null, g)).ok();
        return name;
    }

    static Section loaded(String id) throws Exception {
        Section s = new Section(id, id, "flipboard", null);
        s.startUpdate();
        awaitUpdate(s);
        return s;
    }

    static void awaitUpdate(Section s) throws Exception {
        Await.until("the feed", () -> s.items != null && !s.refreshing.get() && AppState.instance.getUpdateManager().activeTasks.isEmpty());
    }

    UserInfo info() throws Exception {
        return call(g -> api.userInfo(store, g)).value();
    }

    @Test
    public void feedUpdatePagesUntilEof() throws Exception {
        Section s = loaded("news");
        // The first page has 20 items. A repeat update keeps the same object at index 0. loadMore
        // adds the last 2, giving 22 and end of feed. A further loadMore starts nothing, so
        // refreshing stays false.
        assertEquals(20, s.items.size());
        assertEquals("news", s.remoteId);
        assertFalse(s.isEof());
        Object first = s.items.get(0);
        s.startUpdate();
        awaitUpdate(s);
        assertSame("held items come back as abbreviations", first, s.items.get(0));
        s.loadMore();
        awaitUpdate(s);
        assertEquals(22, s.items.size());
        assertEquals("news-22", ((FeedItem2) s.items.get(21)).id.toString());
        assertTrue(s.isEof());
        s.loadMore();
        assertFalse(s.refreshing.get());
    }

    @Test
    public void moreItemsBesideAnotherSectionStartAfterTheirOwnLast() throws Exception {
        Section s = loaded("news");
        Section other = new Section("tech", "tech", "flipboard", null);
        FeedUpdateTask task = api.newTask(store);
        // Item 19, the last of the first page, is where this section's next page starts. The other
        // section, given null, gets its own first page in the same task.
        task.addSection(s, ((FeedItem2) s.items.get(19)).id.toString());
        task.addSection(other, null);
        task.start();
        awaitUpdate(s);
        assertEquals(22, s.items.size());
        assertTrue(other.hasItems());
    }

    @Test
    public void socialActionsReachTheServer() throws Exception {
        signUp();
        Section s = loaded("tech");
        FeedItem2 item = (FeedItem2) s.items.get(0);
        // The like count after liking minus the count after unliking is exactly 1.
        assertEquals(1, call(g -> api.like(store, s, item, true, g)).n("likeCount") - call(g -> api.like(store, s, item, false, g)).n("likeCount"));
        assertTrue(call(g -> api.reply(store, s, item, "Well put", g)).n("replyCount") > 0);
        assertEquals(1, call(g -> api.follow(store, s, item, g)).n("following"));
        FeedSection later = AppState.instance.getFeedSection("readlater");
        call(g -> api.xAuthLogin(store, later, "saver@example.com", "later1234", g)).ok();
        assertEquals(1, call(g -> api.save(store, "readlater", s, item, g)).n("savedCount"));
        assertTrue(call(g -> api.postItem(store, s.sectionId, s, item, g)).n("shareCount") > 0);
        assertEquals(1, call(g -> api.markRead(store, "tech", List.of(item), g)).n("changed"));
        assertEquals(1, call(g -> api.markUnread(store, "tech", List.of(item), g)).n("changed"));
        // The '%' in this section id must be encoded into the URL for the server to match it.
        assertEquals("a search section's id is sent encoded", 1, call(g -> api.markRead(store, "search/100%", List.of(item), g)).n("changed"));
        call(g -> api.flag(store, "tech", item.id.toString(), item.sourceUrl.toString(), "spam", g)).ok();
        s.startUpdate();
        awaitUpdate(s);
        assertNotEquals("a flagged item leaves the feed", item.id, ((FeedItem2) s.items.get(0)).id);
        FeedItem2 unknown = new FeedItem2();
        unknown.id = InternedString.of("no-such-item");
        assertEquals("No such item: no-such-item", call(g -> api.like(store, s, unknown, true, g)).error);
        // Pointing the server at a missing path makes the next save fail with a 404 that reaches
        // the callback.
        AppState.instance.sharedPrefs.edit().putString("server_baseurl", base + "/gone").commit();
        assertTrue("a refused save is told", call(g -> api.save(store, "readlater", s, item, g)).error.contains("404"));
    }

    @Test
    public void loginChecksPasswordAndCreateTakesNewNames() throws Exception {
        String before = store.uid;
        // A failed login leaves the store's uid as it was.
        assertEquals("Wrong password for demo", call(g -> api.login(store, "demo", "nope", false, g)).error);
        assertEquals(before, store.uid);
        EventParams demo = call(g -> api.login(store, "demo", "demo1234", false, g)).ok();
        assertEquals("Demo Reader", demo.getString("realName"));
        assertEquals(String.valueOf(demo.get("userid")), store.uid);
        String name = signUp();
        assertNotEquals(String.valueOf(demo.get("userid")), store.uid);
        assertTrue(call(g -> api.createAccount(store, name, "secret12", "b" + name + "@example.com", null, null, g)).error.contains("already taken"));
    }

    @Test
    public void searchShortenAndSourceMagazine() throws Exception {
        List<SearchItem> found = call(g -> api.search(store, "comet", g)).value();
        assertTrue(found.stream().anyMatch(i -> "search/comet".equals(String.valueOf(i.sectionId))));
        String url = base + "/article/science-1.html";
        String shortUrl = call(g -> api.shortenUrl(store, url, g)).ok().getString("result");
        assertTrue(shortUrl.startsWith(base + "/s/"));
        // Shortening the same URL twice yields the same short URL.
        assertEquals(shortUrl, call(g -> api.shortenUrl(store, url, g)).ok().getString("result"));
        assertEquals("Not a web address: comet", call(g -> api.shortenUrl(store, "comet", g)).error);
        assertEquals(base + "/magazine/science.html", call(g -> api.sourceMagazineUrl(store, url, g)).ok().getString("result"));
        assertNotNull(call(g -> api.sourceMagazineUrl(store, base + "/elsewhere", g)).error);
    }

    @Test
    public void uploadsProfileAndLinkedServices() throws Exception {
        signUp();
        String avatar = call(g -> api.uploadAvatar(store, new byte[] {1, 2, 3}, "image/png", g)).ok().getString("result");
        // The URL returned by the avatar upload becomes the image in user info.
        assertEquals(avatar, info().image);
        File f = File.createTempFile("pic", ".jpg");
        Files.write(f.toPath(), new byte[] {4, 5});
        assertEquals(40, call(g -> api.uploadImage(store, f, "image/jpeg", 40, 30, g)).n("width"));
        assertEquals("The name can't be empty", call(g -> api.updateProfile(store, " ", null, g)).error);
        call(g -> api.updateProfile(store, "Ann Lee", null, g)).ok();
        UserInfo info = info();
        assertEquals("Ann Lee", info.realName);
        assertEquals(avatar, info.image);
        FeedSection twitter = AppState.instance.getFeedSection("twitter");
        assertTrue(call(g -> api.xAuthLogin(store, twitter, "rayreader", "nope", g)).error.startsWith("Wrong password"));
        call(g -> api.xAuthLogin(store, twitter, "rayreader", "tweet1234", g)).ok();
        assertEquals(1, info().myServices.size());
        // removeService takes no callback, so user info is polled until the service is gone.
        api.removeService(store, "twitter");
        Await.until("the service unlinked", () -> info().myServices.isEmpty());
    }

    @Test
    public void putStateNeedsTheCurrentRevision() throws Exception {
        signUp();
        int rev = call(g -> api.getState(store, 0, g)).<UserState>value().getRevision();
        UserState mine = new UserState();
        mine.getData().tocSectionPages = List.of("page1");
        String data = new String(mine.toBytes(), StandardCharsets.UTF_8);
        UserState put = call(g -> api.putState(store, data, rev, g)).value();
        assertTrue(put.succeeded);
        assertEquals(rev + 1, put.getRevision());
        // Re-sending with the revision that was just superseded is refused as stale, and the
        // stored state is not changed.
        UserState stale = call(g -> api.putState(store, data, rev, g)).value();
        assertFalse(stale.succeeded);
        assertTrue(stale.errorMessage.startsWith("Stale revision"));
        UserState now = call(g -> api.getState(store, rev + 1, g)).value();
        assertTrue(now.isUpToDate());
        assertEquals(List.of("page1"), now.userInfo.tocSectionPages);
        store.loadState();
        // The pending local state carries a time 5 s ahead. Saving it over the stale revision must
        // end in one more put, at rev + 2.
        store.saveState(store.pendingState, System.currentTimeMillis() + 5000, true);
        Await.until("the newer local state put over the stale revision", () -> store.state.getRevision() == rev + 2);
    }

    @Test
    public void fetchFeedPagesAndRefusesUnknownItems() throws Exception {
        FeedSection own = AppState.instance.getFeedSection("flipboard");
        SectionResponse top = call(g -> api.fetchFeed(store, own, own.sourceInfo, g)).value();
        // The section's top-level fetch carries no page key. "authors" returns 10 items with key
        // "authors:10", and that key fetches a different next page.
        assertNull(top.pageKey);
        SectionResponse page = call(g -> api.fetchFeed(store, own, InternedString.of("authors"), g)).value();
        assertEquals(10, page.items.size());
        assertEquals("authors:10", String.valueOf(page.pageKey));
        SectionResponse next = call(g -> api.fetchFeed(store, own, page.pageKey, g)).value();
        assertNotEquals(page.items.get(0).title, next.items.get(0).title);
        FeedSection none = new FeedSection();
        none.sourceInfo = InternedString.of("content/nosuch");
        for (int i = 0; i < 21; i++) {
            // Many refused fetches in a row must not use up connections, or the good fetch after
            // the loop would fail.
            assertTrue(call(g -> api.fetchFeed(store, none, null, g)).error.contains("404"));
        }
        assertNull("refused requests free their connections", call(g -> api.fetchFeed(store, own, null, g)).error);
    }

    @Test
    public void downloadAsksIfModifiedSince() throws Exception {
        File f = new File(Files.createTempDirectory("dl").toFile(), "config.json");
        // The first download writes the file and reports true. The second reports false because
        // the server says the file is unchanged since the earlier fetch.
        assertEquals(true, call(g -> api.downloadFile(store, base + "/config.json", f, g)).value());
        assertTrue(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains("helpUrl"));
        assertEquals(false, call(g -> api.downloadFile(store, base + "/config.json", f, g)).value());
        assertEquals("unexpected http response: 404", call(g -> api.downloadFile(store, base + "/none.json", f, g)).error);
    }

    @Test
    public void lineReadersJoinReadsAndNeedNewlinesOnFeeds() throws Exception {
        String lines = "{\"id\":\"big\",\"text\":\"" + "z".repeat(20000) + "\"}\n{\"id\":\"b\"}\n{\"id\":\"c\"}";
        // Reads are capped at 1000 bytes, so the 20000-character line has to be joined from many
        // reads.
        ListReader feed = new ListReader(api, new FilterInputStream(new ByteArrayInputStream(lines.getBytes())) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1000));
            }
        });
        assertEquals(20000, ((FeedItem2) feed.readObject()).text.length());
        assertEquals("b", ((FeedItem2) feed.readObject()).id.toString());
        // The last line has no newline, so the feed reader throws instead of returning it. A
        // single JSON reply needs no newline.
        assertThrows(IOException.class, feed::readObject);
        EventParams reply = (EventParams) new JsonResponseReader(api, new ByteArrayInputStream("{\"success\":true}".getBytes())).readObject();
        assertTrue(reply.getBoolean("success"));
    }

    @Test
    public void buildUrlEncodesSkipsNullsAndHonoursGuards() {
        // A null store sends userid=0. Values are form-encoded, so "a b&c" becomes "a+b%26c". The
        // null image value is skipped, and a boolean before a pair decides whether that pair is
        // kept: false drops "skip", true keeps "revision".
        assertEquals(base + "/p?userid=0&device=aphone&q=a+b%26c&revision=3",
                api.buildUrl("/p", null, "q", "a b&c", "image", null, false, "skip", 1, true, "revision", 3));
        // The server preference is read on every call, and a non-null store supplies its own uid.
        AppState.instance.sharedPrefs.edit().putString("server_baseurl", "http://flap.test").commit();
        assertEquals("http://flap.test/x?userid=" + store.uid + "&device=aphone", api.buildUrl("/x", store));
        // A URL that already has a query gets userid and device appended after '&'.
        assertEquals("http://h/f?a=1&userid=0&device=aphone", ApiService.makeFullUrl(api, "http://h/f?a=1", null));
    }
}
