/*
 * Follows an item's author on the item's service, on a background thread. The constructor fixes
 * the section and the item. start sets the ResultCallback and launches the thread. execute sends a
 * GET, requires HTTP 200, reads one JSON reply and reports success or failure to the callback. On
 * success it also tracks a follow event with its elapsed time and a UserInfo built from the
 * author's id and service.
 */
package flipboard.sync;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;

import flipboard.json.EventParams;
import flipboard.model.FeedItem;
import flipboard.model.UserInfo;
import flipboard.io.Analytics;
import flipboard.io.FlapException;
import flipboard.io.NetworkState;
import flipboard.util.Log;

public final class FollowTask extends FlapTask {
    ResultCallback callback;
    final FeedItem item;
    final Section section;

    FollowTask(ApiService apiService, SectionStore store, Section section, FeedItem item) {
        super(apiService, store);
        this.item = item;
        this.section = section;
    }

    /**
     * Returns this so the caller can keep the running task. A second call throws, as Thread.start
     * does.
     */
    public final FollowTask start(ResultCallback cb) {
        callback = cb;
        super.start();
        return this;
    }

    @Override
    protected final void execute() {
        // Taken before the URL is built, so the tracked duration covers the whole round trip,
        // including reading the reply.
        long start = System.currentTimeMillis();
        // The author's username, user id and service all come from the item.
        String url = apiService.buildUrl("/v1/social/follow", store, "username", item.authorUsername, "serviceUserid", item.authorUserId, "service", item.service);
        try {
            HttpGet get = new HttpGet(url);
            get.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            HttpResponse response = NetworkState.instance.execute(get, apiService.httpContext);
            StatusLine status = response.getStatusLine();
            if (status.getStatusCode() != HttpStatus.SC_OK) {
                callback.onFailure("Unexpected response from flap: " + status);
                return;
            }
            JsonResponseReader reader = new JsonResponseReader(apiService, openResponse(get, response));
            try {
                EventParams r = (EventParams) reader.readObject();
                if (r != null) {
                    if (r.getBoolean("success")) {
                        // The target is built only after success, so failed follows are never
                        // tracked.
                        UserInfo target = new UserInfo();
                        target.userId = item.authorUserId;
                        target.service = item.service;
                        Analytics.track("follow", System.currentTimeMillis() - start, section, item, target);
                        callback.onSuccess(r);
                    } else {
                        callback.onFailure(r.getString("errormessage"));
                    }
                } else {
                    callback.onFailure("Unexpected null response from flap");
                }
            } finally {
                reader.close();
            }
        } catch (FlapException e) {
            callback.onFailure(e.getMessage());
        } catch (IOException ex) {
            // Unlike server errors, I/O errors are logged and reported with the exception's full
            // text after a prefix.
            Log.main.error(ex);
            callback.onFailure("unexpected exception: " + ex);
        }
    }
}
