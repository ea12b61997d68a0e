/*
 * Sends a URL to the shortenURL endpoint and passes the server's JSON reply to a ShareListener.
 * execute(url, callback) stores both and calls start(). The overriding execute() issues a POST
 * with no body and reads a single JSON object. A true "success" field sends the whole object to
 * onSuccess. A false one sends its "errormessage" to onError, as do non-200 statuses, a missing
 * object and exceptions.
 */
package flipboard.sync;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;

import flipboard.io.FlapException;
import flipboard.io.NetworkState;
import flipboard.json.EventParams;
import flipboard.util.Log;

/**
 * obtains a shortened share URL from the server.
 */
final class ShortenUrlTask extends FlapTask {
    final ApiService api;

    private String url = null;

    ShareListener callback;

    ShortenUrlTask(ApiService api, SectionStore s) {
        super(api, s);
        this.api = api;
    }

    public final ShortenUrlTask execute(String url, ShareListener callback) {
        this.url = url;
        this.callback = callback;
        super.start();
        return this;
    }

    @Override
    protected final void execute() {
        // The long URL travels as the "url" parameter added by makeUrl; the POST carries no
        // entity.
        String apiUrl = ApiService.makeUrl(api, "/v1/social/shortenURL", store, new Object[]{ "url", url });

        try {
            HttpPost post = new HttpPost(apiUrl);
            HttpResponse res = NetworkState.instance.execute(post, api.httpContext);
            StatusLine sl = res.getStatusLine();
            if (sl.getStatusCode() != HttpStatus.SC_OK) {
                callback.onError("Unexpected response from flap: " + sl);
            } else {
                JsonResponseReader reader = new JsonResponseReader(api, openResponse(post, res));
                try {
                    EventParams r = (EventParams) reader.readObject();
                    if (r != null) {
                        // getBoolean decides the branch, so any response whose success is not true
                        // is treated as a failure.
                        if (r.getBoolean("success")) {
                            callback.onSuccess(r);
                        } else {
                            String errorMessage = r.getString("errormessage");
                            callback.onError(errorMessage);
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                } finally {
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
