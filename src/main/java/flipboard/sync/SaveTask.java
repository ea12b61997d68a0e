/*
 * Saves an item to a chosen service on a background thread. start records the service, section,
 * item and ResultCallback, then launches the thread. execute sends a GET with the item's source
 * URL, title and id, requires HTTP 200, reads one JSON reply, and reports its success flag or
 * error message. A true flag also tracks a save event with its elapsed time.
 */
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

final class SaveTask extends FlapTask {
    String service;
    FeedItem item;
    Section section;
    ResultCallback callback;

    SaveTask(ApiService apiService, SectionStore store) {
        super(apiService, store);
    }

    /**
     * Returns this so the caller keeps the running task. All fields are set before super.start so
     * that the thread sees them.
     */
    public final SaveTask start(String service, Section section, FeedItem item, ResultCallback callback) {
        this.service = service;
        this.item = item;
        this.section = section;
        this.callback = callback;
        super.start();
        return this;
    }

    @Override
    protected final void execute() {
        long start = System.currentTimeMillis();
        // Every value comes from the item except the service, which the caller chooses.
        String url = apiService.buildUrl("/v1/social/save", store, "url", item.sourceUrl, "service", service, "title", item.title, "oid", item.id);
        try {
            HttpGet get = new HttpGet(url);
            get.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            HttpResponse response = NetworkState.instance.execute(get, apiService.httpContext);
            StatusLine status = response.getStatusLine();
            if (status.getStatusCode() != HttpStatus.SC_OK) {
                // Among these request tasks, only this one also logs a bad status as a warning
                // before reporting it.
                ApiService.LOG.warning("Unexpected response from flap: " + status);
                callback.onFailure("Unexpected response from flap: " + status);
                return;
            }

            JsonResponseReader reader = new JsonResponseReader(apiService, openResponse(get, response));
            try {
                EventParams params = (EventParams) reader.readObject();
                if (params != null) {
                    if (params.getBoolean("success")) {
                        // No author target is passed, so the event carries only the section and
                        // the item.
                        Analytics.track("save", System.currentTimeMillis() - start, section, item, null);
                        callback.onSuccess(params);
                    } else {
                        callback.onFailure(params.getString("errormessage"));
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
            // I/O errors are logged, then reported with the exception's text after a prefix.
            Log.main.error(e);
            callback.onFailure("unexpected exception: " + e);
        }
    }
}
