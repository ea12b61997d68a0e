/*
 * Queries the sourceMagazineURL endpoint for a given URL and hands the JSON reply to a
 * ShareListener. execute(url, callback) stores both and calls start(). The overriding execute()
 * POSTs with the URL as a parameter and reads one JSON object. A true "success" passes the object
 * to onSuccess. Otherwise its "errormessage" reaches onError, as do non-200 statuses and a null
 * object.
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
 * looks up the source magazine URL for a URL.
 */
public final class SourceMagazineTask extends FlapTask {
    final ApiService api;

    private String url = null;

    ShareListener callback;

    SourceMagazineTask(ApiService api, SectionStore s) {
        super(api, s);
        this.api = api;
    }

    public final SourceMagazineTask execute(String url, ShareListener callback) {
        this.url = url;
        this.callback = callback;
        super.start();
        return this;
    }

    @Override
    protected final void execute() {
        String apiUrl = ApiService.makeUrl(api, "/v1/users/sourceMagazineURL",
                store, new Object[] { "url", url });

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
                        if (r.getBoolean("success")) {
                            // The whole response object is handed on, so the listener must take
                            // the URL out of it.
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
            // Unlike the other tasks here, a FlapException is reported with the full exception
            // text rather than only its message.
            callback.onError("unexpected exception: " + e);
        } catch (IOException e) {
            Log.main.error(e);
            callback.onError("unexpected exception: " + e);
        }
    }
}
