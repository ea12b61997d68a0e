/*
 * Posts reply text to an item on a background thread. The constructor fixes the section and the
 * item, and start records the text and the ResultCallback and launches the thread. execute sends a
 * GET with the item id and the text, requires HTTP 200, reads one JSON reply, and calls onSuccess
 * on a true success flag or onFailure otherwise. Successful replies are also tracked with their
 * elapsed time and a UserInfo for the item's author.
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

/**
 * Task for REPLYING to something.
 */
public final class ReplyTask extends FlapTask {
    String text;
    final FeedItem item;
    final Section section;
    ResultCallback callback;

    ReplyTask(ApiService apiService, SectionStore store, Section section, FeedItem item) {
        super(apiService, store);
        this.item = item;
        this.section = section;
    }

    /**
     * Returns this so the caller keeps the running task. Calling it twice throws, as Thread.start
     * does.
     */
    public final ReplyTask start(String text, ResultCallback callback) {
        this.text = text;
        this.callback = callback;
        super.start();
        return this;
    }

    @Override
    protected final void execute() {
        // Taken before the request, so the tracked duration includes sending, the server's work
        // and parsing the reply.
        long start = System.currentTimeMillis();
        // The reply text is sent as a query parameter of a GET, not as a request body.
        String url = apiService.buildUrl("/v1/social/reply", store, "oid", item.id.toString(), "text", text);
        try {
            HttpGet get = new HttpGet(url);
            get.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            HttpResponse response = NetworkState.instance.execute(get, apiService.httpContext);
            StatusLine status = response.getStatusLine();
            // A non-200 status fails the reply before any body is read.
            if (status.getStatusCode() != HttpStatus.SC_OK) {
                callback.onFailure("Unexpected response from flap: " + status);
                return;
            }
            JsonResponseReader reader = new JsonResponseReader(apiService, openResponse(get, response));
            try {
                EventParams p = (EventParams) reader.readObject();
                if (p != null) {
                    if (p.getBoolean("success")) {
                        // The target is built from the item's author id and service, the same way
                        // FollowTask builds it.
                        UserInfo target = new UserInfo();
                        target.userId = item.authorUserId;
                        target.service = item.service;
                        Analytics.track("replied", System.currentTimeMillis() - start, section, item, target);
                        callback.onSuccess(p);
                    } else {
                        callback.onFailure(p.getString("errormessage"));
                    }
                } else {
                    callback.onFailure("Unexpected null response from flap");
                }
            } finally {
                reader.close();
            }
        } catch (FlapException e) {
            callback.onFailure(e.getMessage());
        } catch (IOException e) {
            // I/O errors are logged and then reported with the exception's text, while a
            // FlapException reports only its message.
            Log.main.error(e);
            callback.onFailure("unexpected exception: " + e);
        }
    }
}
