/*
 * Turns app actions into backend requests. Each public method builds one task object for the given
 * SectionStore and hands it the caller's arguments and callback, and that task reports back on its
 * own thread. URLs come from buildUrl, which joins the server base URL from preferences with a
 * path and passes the result to makeFullUrl for the userid and device parameters. Every request
 * shares this object's single HttpContext, and activeTasks lists the feed updates that are
 * running.
 */
package flipboard.sync;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import flipboard.model.FeedItem;
import flipboard.model.FeedItem2;
import flipboard.model.FeedSection;
import flipboard.util.Log;
import flipboard.util.UrlUtil;

/**
 * Client of the app's backend ("flap"): builds request URLs from the server setting and creates and
 * starts every FlapTask. AppState hands it out as getUpdateManager(), getSectionSource() and
 * getContentService(). Every callback runs on the task's thread.
 */
public final class ApiService {
    public static final Log log = Log.main;
    /**
     * A second name for the same Log object.
     */
    public static final Log LOG = log;

    /** numbers the task threads: "flap-0", "flap-1"... */
    int threadCounter;
    /** lower-case country from the X-Flipboard-GEOIP_COUNTRY_CODE header, kept in pref "country_code". */
    String countryCode;
    final HttpContext httpContext = new BasicHttpContext();
    /**
     * The same object as httpContext, not a second context.
     */
    final HttpContext context = httpContext;
    /** the running FeedUpdateTasks. */
    final List activeTasks = new ArrayList();
    final AppState appState;

    public ApiService(AppState appState) {
        this.appState = appState;
        // Read once here from preferences, and null until the pref has been stored.
        countryCode = appState.sharedPrefs.getString("country_code", null);
    }

    /** The server base URL (setting "server_baseurl"). */
    final String baseUrl() {
        // Read on every call, so a changed setting applies to the next URL that is built.
        return appState.sharedPrefs.getString("server_baseurl", flipboard.activities.SettingsActivity.defaultServerUrl);
    }

    /**
     * The server base URL with path, the standard parameters and the given pairs (see makeFullUrl).
     */
    public final String buildUrl(String path, SectionStore store, Object... keyValues) {
        // path is appended as it stands, so it must begin the way the base URL expects to be
        // continued.
        return makeFullUrl(this, baseUrl() + path, store, keyValues);
    }

    /**
     * Static form that forwards to the instance buildUrl.
     */
    public static String buildUrl(ApiService api, String path, SectionStore store, Object... keyValues) {
        return api.buildUrl(path, store, keyValues);
    }

    /**
     * Same as the static buildUrl; the store parameter is only named differently.
     */
    public static String makeUrl(ApiService api, String path, SectionStore user, Object... keyValues) {
        return api.buildUrl(path, user, keyValues);
    }

    /**
     * url plus a query of the standard parameters (userid of the store, device) and the key/value
     * pairs, values URL-encoded and null values left out. A Boolean in a key position guards the pair
     * after it: false drops that pair.
     */
    public static String makeFullUrl(ApiService api, String url, SectionStore user, Object... keyValues) {
        StringBuilder b = new StringBuilder(url);
        // Picks '?' or '&' depending on whether url already has a query.
        b.append(url.indexOf('?') < 0 ? '?' : '&');
        // Falls back to userid "0" when there is no store or its uid is null.
        b.append("userid=").append(UrlUtil.encode(user != null && user.uid != null ? user.uid : "0"));
        b.append("&device=aphone");
        // Reads keyValues in pairs. Keys are appended without encoding, and a pair whose value is
        // null is dropped. Example: url ".../x", uid "42" and ("q","cats","page",null) give
        // ".../x?userid=42&device=aphone&q=cats".
        for (int i = 0; i < keyValues.length; i += 2) {
            if (keyValues[i] instanceof Boolean) {
                // A true guard moves i back by one, so the loop's +2 lands on the key just after
                // the Boolean. A false guard moves it on by one, so the +2 skips that whole pair.
                // Example: ("a","1",false,"b","2","c","3") keeps a and c and drops b.
                i += ((Boolean) keyValues[i]) ? -1 : 1;
            } else if (keyValues[i + 1] != null) {
                b.append('&').append(keyValues[i]).append('=').append(UrlUtil.encode(keyValues[i + 1].toString()));
            }
        }
        return b.toString();
    }

    /** A feed refresh task: addSection(...) each section, then start(). */
    public final FeedUpdateTask newTask(SectionStore store) {
        // The task is only created here; the caller adds sections and calls start.
        return new FeedUpdateTask(this, store);
    }

    /** The first run's sync job: a FeedUpdateTask (addSection, setCoverSections, start). */
    public final FeedUpdateTask createSyncJob(SectionStore store) {
        // Currently the same task as newTask.
        return newTask(store);
    }

    public final void markRead(SectionStore store, String sectionId, Collection items, ResultCallback callback) {
        // A new MarkReadTask is made for every call, so calls share no state.
        new MarkReadTask(this, store).markRead(sectionId, items, callback);
    }

    public final void markUnread(SectionStore store, String sectionId, Collection items, ResultCallback callback) {
        new MarkReadTask(this, store).markUnread(sectionId, items, callback);
    }

    /** Shares item on its service (sectionId is the target section the caller posts to). */
    public final void postItem(SectionStore store, String sectionId, Section section, FeedItem2 item, ShareListener callback) {
        // sectionId is not passed to the task; only section and item are.
        new ShareTask(this, store, section, item).execute(callback);
    }

    /** One page of a service's feed in the content drawer: /<section.sourceInfo>, pageKey = key (null or sourceInfo = first). */
    public final void fetchFeed(SectionStore store, FeedSection section, flipboard.json.InternedString key, FlapListener callback) {
        // key is compared by reference with section.sourceInfo. Only that very object means the
        // first page and becomes a null pageKey; an equal but separate value is sent as the key.
        new ItemFetchTask(this, store).execute(section.sourceInfo, key == section.sourceInfo ? null : key, callback);
    }

    public final void login(SectionStore store, String username, String password, boolean forgetCurrentAccount, AccountListener listener) {
        // forgetCurrentAccount goes to the task unchanged; what it does is up to LoginTask.
        new LoginTask(this, store).login(username, password, forgetCurrentAccount, listener);
    }

    public final void createAccount(SectionStore store, String username, String password, String email, String realName, String image, AccountListener listener) {
        new CreateAccountTask(this, store).createAccount(username, password, email, realName, image, listener);
    }

    /** Links a service account by username and password. */
    public final void xAuthLogin(SectionStore store, FeedSection service, String username, String password, UrlCallback callback) {
        new XAuthLoginTask(this, store, service).execute(username, password, callback);
    }

    public final void updateProfile(SectionStore store, String realName, String image, UrlCallback callback) {
        new UpdateProfileTask(this, store).execute(realName, image, callback);
    }

    /** The signed-in user's UserInfo goes to listener.onObject. */
    public final void userInfo(SectionStore store, ObjectListener listener) {
        new UserInfoTask(this, store).fetch(listener);
    }

    public final void uploadAvatar(SectionStore store, byte[] image, String contentType, UploadCallback callback) {
        // The size is taken from the byte array's length.
        new AvatarUploadTask(this, store).upload(image, contentType, image.length, callback);
    }

    /** The reply's fields (e.g. the image URL) go to callback.onSuccess. */
    public final void uploadImage(SectionStore store, File image, String mimeType, int width, int height, UploadCallback callback) {
        // The size is taken from File.length(), which Java's File API gives as 0 for a missing
        // file.
        new ImageUploadTask(this, store).upload(image, mimeType, image.length(), width, height, callback);
    }

    public final void like(SectionStore store, Section section, FeedItem item, boolean liked, ResultCallback callback) {
        new LikeTask(this, store, section, item).start(liked, callback);
    }

    public final void reply(SectionStore store, Section section, FeedItem item, String text, ResultCallback callback) {
        new ReplyTask(this, store, section, item).start(text, callback);
    }

    /** Follows the item's author on the item's service. */
    public final void follow(SectionStore store, Section section, FeedItem item, ResultCallback callback) {
        new FollowTask(this, store, section, item).start(callback);
    }

    /** Saves item to the read-later service. */
    public final void save(SectionStore store, String service, Section section, FeedItem item, ResultCallback callback) {
        new SaveTask(this, store).start(service, section, item, callback);
    }

    public final void flag(SectionStore store, String sectionId, String oid, String url, String type, ResultCallback callback) {
        new FlagItemTask(this, store).start(sectionId, oid, url, type, callback);
    }

    public final void search(SectionStore store, String query, Callback callback) {
        new SearchTask(this, store).search(query, callback);
    }

    public final void shortenUrl(SectionStore store, String url, ShareListener callback) {
        new ShortenUrlTask(this, store).execute(url, callback);
    }

    public final void sourceMagazineUrl(SectionStore store, String url, ShareListener callback) {
        new SourceMagazineTask(this, store).execute(url, callback);
    }

    /** Unlinks a service account on the server; no result is reported. */
    public final void removeService(SectionStore store, String service) {
        // The call has no callback, so the caller does not learn whether it succeeded.
        new RemoveServiceTask(this, store).removeService(service);
    }

    /** Gets the "user" state newer than revision (0: always); a UserState goes to listener.onObject. */
    public final void getState(SectionStore store, int revision, ObjectListener listener) {
        // Both getState and putState always use the "user" state.
        new UserStateRequest(this, store).execute("user", revision, listener);
    }

    /** Puts the serialized "user" state based on revision; the server's UserState goes to listener.onObject. */
    public final void putState(SectionStore store, String data, int revision, ObjectListener listener) {
        // data is the already serialized state, such as UserState.Data.toString(); revision is the
        // one this change is based on.
        new UserStateRequest(this, store).execute("user", data, revision, listener);
    }

    /** Downloads url into target (If-Modified-Since when target exists). */
    public final void downloadFile(SectionStore store, String url, File target, ResultListener listener) {
        // Reports through a ResultListener instead of the callback types used above.
        new FileDownloadTask(this, store).execute(url, target, listener);
    }
}
