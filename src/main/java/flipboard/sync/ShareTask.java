/*
 * Shares an item through the server's share endpoint, identified by the item's id and service, and
 * logs a timed analytics event on success. The constructor fixes the item and the source section.
 * execute(callback) stores the listener and calls start(), after which the overriding execute()
 * sends a GET and reads one JSON object. A true "success" routes that object to onSuccess;
 * otherwise the server's "errormessage" goes to onError. A non-200 status, a null object and
 * exceptions also end in onError.
 */
package flipboard.sync;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;

import flipboard.io.Analytics;
import flipboard.io.FlapException;
import flipboard.io.NetworkState;
import flipboard.json.EventParams;
import flipboard.model.FeedItem2;
import flipboard.util.Log;

public final class ShareTask extends FlapTask {
    final ApiService api;

    /** the article the user is sharing */
    final FeedItem2 item;

    /** the section in which we're invoking this from. We use this for analytics */
    final Section source;

    ShareListener callback;

    ShareTask(ApiService api, SectionStore s, Section source, FeedItem2 item) {
        super(api, s);
        this.api = api;
        this.item = item;
        this.source = source;
    }

    public final ShareTask execute(ShareListener callback) {
        this.callback = callback;
        super.start();
        return this;
    }

    @Override
    protected final void execute() {
        // The clock starts before the URL is built, so the analytics delta covers the request and
        // the parsing. For example, a start at 1000 ms and success at 1350 ms give 350.
        long start = System.currentTimeMillis();

        String url = ApiService.makeUrl(api, "/v1/social/share", store,
                new Object[] {
                        "oid", item.id.toString(),
                        "service", item.service,
        });

        try {
            HttpGet get = new HttpGet(url);
            get.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            HttpResponse res = NetworkState.instance.execute(get, api.httpContext);
            StatusLine sl = res.getStatusLine();
            if (sl.getStatusCode() != HttpStatus.SC_OK) {
                callback.onError("Unexpected response from flap: " + sl);
            } else {
                JsonResponseReader reader = new JsonResponseReader(api, openResponse(get, res));
                try {
                    EventParams r = (EventParams) reader.readObject();
                    if (r != null) {
                        if (r.getBoolean("success")) {
                            long delta = System.currentTimeMillis() - start;
                            // Analytics is logged only on success, and before onSuccess is
                            // invoked.
                            Analytics.logEvent("shared", delta, source, item, null);
                            callback.onSuccess(r);
                        } else {
                            String errorMessage = r.getString("errormessage");
                            callback.onError(errorMessage);
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                } finally {
                    // The reader is closed even if the cast or a callback throws.
                    reader.close();
                }
            }
        } catch (FlapException e) {
            callback.onError(e.getMessage());
        } catch (IOException e) {
            Log.main.error(e);
            callback.onError("unexpected exception: " + e);
        }
    }
}
