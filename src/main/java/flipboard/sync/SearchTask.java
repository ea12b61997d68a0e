/*
 * Runs a section search on a background thread and streams each result to a Callback. search
 * stores the query and callback, then starts the thread. execute sends a GET and requires HTTP
 * 200. It then reads search items until readObject returns null, passes each to onResult, and ends
 * with onComplete, or with onError on a bad status or an I/O error. The analytics event with the
 * query and duration is submitted unless the status check returned early.
 */
package flipboard.sync;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;

import flipboard.model.SearchItem;
import flipboard.io.Analytics;
import flipboard.io.NetworkState;
import flipboard.util.Log;

public final class SearchTask extends FlapTask {
    private String query;
    private Analytics analytics;
    private Callback callback;

    SearchTask(ApiService apiService, SectionStore store) {
        super(apiService, store);
    }

    final SearchTask search(String q, Callback callback) {
        query = q;
        this.callback = callback;
        start();
        return this;
    }

    @Override
    protected final void execute() {
        // Created when the request begins, and the duration below is measured from its startTime.
        analytics = new Analytics("search");
        String url = apiService.buildUrl("/v1/social/sectionSearch", store, "q", query);
        try {
            HttpGet get = new HttpGet(url);
            get.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            HttpResponse response = NetworkState.instance.execute(get, apiService.httpContext);
            StatusLine status = response.getStatusLine();
            if (status.getStatusCode() != HttpStatus.SC_OK) {
                // A bad status is wrapped in an IOException for onError, and the early return
                // skips the analytics submit.
                callback.onError(new IOException("Unexpected response from flap: " + status));
                return;
            }
            SearchResultReader reader = new SearchResultReader(apiService, openResponse(get, response));
            try {
                SearchItem r;
                // A null from readObject marks the end of the stream, so the loop stops at the
                // first null.
                do {
                    r = (SearchItem) reader.readObject();
                    if (r != null) {
                        try {
                            callback.onResult(r);
                        } catch (Throwable ex) {
                            Log.main.warning("error in flap notify: %3E", ex);
                        }
                    }
                } while (r != null);

                // Reached only after the whole stream was read; an I/O error while reading goes to
                // onError instead.
                callback.onComplete();
            } finally {
                reader.close();
            }
        } catch (IOException ex) {
            // Also reached if close throws after onComplete, so in that case a caller sees both
            // onComplete and onError.
            callback.onError(ex);
        }
        // The query is attached only here, after the request, and runs whether the stream ended
        // normally or with an I/O error.
        analytics.put("query", query);
        analytics.duration = System.currentTimeMillis() - analytics.startTime;
        analytics.submit();
    }
}
