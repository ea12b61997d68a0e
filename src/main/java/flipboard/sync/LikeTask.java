package flipboard.sync;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;

import flipboard.json.EventParams;
import flipboard.model.FeedItem;
import flipboard.io.Analytics;
import flipboard.io.FlapException;
import flipboard.io.NetworkState;
import flipboard.util.Log;

/**
 * Task for liking or unliking an item.
 */
public final class LikeTask extends FlapTask {
    /**
     * true sends like and false sends unlike; the flag also picks the tracked event name.
     */
    boolean liked;
    final Section section;
    final FeedItem item;
    ResultCallback callback;

    LikeTask(ApiService apiService, SectionStore store, Section section, FeedItem item) {
        super(apiService, store);
        this.section = section;
        this.item = item;
    }

    /**
     * Returns this so the caller can keep the running task. The fields are set before super.start
     * so that the thread sees them.
     */
    public final LikeTask start(boolean liked, ResultCallback callback) {
        this.liked = liked;
        this.callback = callback;
        super.start();
        return this;
    }

    @Override
    protected final void execute() {
        long start = System.currentTimeMillis();
        // Chooses the endpoint path. For example, liked false gives /v1/social/unlike.
        String action = liked ? "like" : "unlike";
        String url = apiService.buildUrl("/v1/social/" + action, store, "oid", item.id.toString());
        try {
            HttpGet get = new HttpGet(url);
            get.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            HttpResponse response = NetworkState.instance.execute(get, apiService.httpContext);
            StatusLine status = response.getStatusLine();
            // A non-200 status ends the run before the body is read or the country code is
            // checked.
            if (status.getStatusCode() != HttpStatus.SC_OK) {
                callback.onFailure("Unexpected response from flap: " + status);
                return;
            }
            JsonResponseReader reader = new JsonResponseReader(apiService, openResponse(get, response));
            try {
                EventParams p = (EventParams) reader.readObject();
                if (p != null) {
                    if (p.getBoolean("success")) {
                        // Tracked only on success, with no author target, and timed from the start
                        // of execute.
                        Analytics.track(liked ? "liked" : "unliked", System.currentTimeMillis() - start, section, item, null);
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
            // I/O errors are logged and reported with the exception's text, while a FlapException
            // reports only its message.
            Log.main.error(e);
            callback.onFailure("unexpected exception: " + e);
        }
    }
}
