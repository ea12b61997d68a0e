/*
 * Reports an item to the server on a background thread and gives the outcome to a ResultCallback.
 * start stores the item identifiers and the callback, then launches the thread. execute sends a
 * GET, checks for HTTP 200, reads one JSON object and calls onSuccess when its success flag is
 * true, or onFailure with a message in each other case.
 */
package flipboard.sync;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;

import flipboard.json.EventParams;
import flipboard.io.FlapException;
import flipboard.io.NetworkState;

final class FlagItemTask extends FlapTask {
    String section;
    String oid;
    String url;
    String type;
    ResultCallback callback;

    FlagItemTask(ApiService apiService, SectionStore store) {
        super(apiService, store);
    }

    public final void start(String section, String oid, String url, String type, ResultCallback callback)
    {
        this.section = section;
        this.oid = oid;
        this.url = url;
        this.type = type;
        this.callback = callback;
        // Fields are set first because values written before Thread.start are visible to the new
        // thread.
        super.start();
    }

    @Override
    protected final void execute() {
        String requestUrl = apiService.buildUrl("/v1/social/flagItem", store, "oid", oid, "section", section, "url", url, "type", type);
        try {
            HttpGet get = new HttpGet(requestUrl);
            get.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            HttpResponse response = NetworkState.instance.execute(get, apiService.httpContext);
            StatusLine status = response.getStatusLine();
            // Any status other than 200 counts as failure, even another 2xx, and the body is never
            // read.
            if (status.getStatusCode() != HttpStatus.SC_OK) {
                callback.onFailure("Unexpected response from flap: " + status);
                return;
            }
            // openResponse also updates the stored country code from the reply header before it
            // opens the body stream.
            JsonResponseReader reader = new JsonResponseReader(apiService, openResponse(get, response));
            try {
                EventParams result = (EventParams) reader.readObject();
                if (result != null) {
                    // A reply without a true success flag passes the server's errormessage text to
                    // onFailure.
                    if (result.getBoolean("success")) {
                        callback.onSuccess(result);
                    } else {
                        callback.onFailure(result.getString("errormessage"));
                    }
                } else {
                    callback.onFailure("Unexpected null response from flap");
                }
            } finally {
                // Closes the stream whether parsing succeeded or threw.
                reader.close();
            }
        } catch (FlapException e) {
            // Server errors and I/O errors both report only the exception's message, and neither
            // is logged here.
            callback.onFailure(e.getMessage());
        } catch (IOException e) {
            callback.onFailure(e.getMessage());
        }
    }
}
