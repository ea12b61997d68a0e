/*
 * Reads or writes one named kind of social state on the server, with a subclass supplying
 * parseResponse. Both execute overloads store type, revision and callback, and then call start();
 * the put overload also stores data. The overriding execute() picks getState or putState according
 * to whether data is set. A put sends a deflated form body by POST, and a get sends a plain GET. A
 * 200 body goes to parseResponse and the resulting SocialState to onObject, while a null result,
 * other statuses and exceptions end in onError.
 */
package flipboard.sync;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

import flipboard.io.FlapException;
import flipboard.io.NetworkState;
import flipboard.model.SocialState;
import flipboard.util.Log;
import flipboard.util.MathUtil;
import flipboard.util.UrlUtil;

/**
 * gets or puts the social state of a given type.
 */
abstract class SocialStateTask extends FlapTask {

    final ApiService api;

    protected String type;
    protected int revision;
    /** if data is non-null we're doing a put. */
    protected String data;
    
    protected ObjectListener callback;

    SocialStateTask(ApiService api, SectionStore s) {
        super(api, s);
        this.api = api;
    }

    /**
     * fetch state from flap.
     */
    public final SocialStateTask execute(String type, int revision, ObjectListener callback) {
        this.type = type;
        this.revision = revision;
        this.callback = callback;
        super.start();
        return this;
    }

    /**
     * put data to flap
     */
    public final SocialStateTask execute(String type, String data, int revision, ObjectListener callback) {
        this.type = type;
        this.callback = callback;
        this.data = data;
        this.revision = revision;
        super.start();
        return this;
    }

    @Override
    protected final void execute() {
        boolean put = data != null;
        // The flag before the revision pair is true for every put and for a get with a revision
        // above 0; a get with revision 0 yields false.
        String url = ApiService.makeUrl(api, "/v1/social/" + (put? "put" : "get") + "State",
                store,
                new Object[] {
                        "type", type,
                        put || revision > 0, "revision", revision,
        });

        try {
            HttpRequest req;
            if (put) {
                req = new HttpPost(url);
            } else {
                req = new HttpGet(url);
            }
            // The Content-Type header is set for both methods, but only a put gets a body.
            req.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            if (put) {
                req.setHeader("Content-Encoding", "deflate");

                // The body is "data=" plus the URL-encoded state. getBytes() converts it with the
                // platform default charset, and the bytes are then compressed, as the
                // Content-Encoding header announces.
                byte [] bytes = ("data=" + UrlUtil.encode(data)).getBytes();
                bytes = MathUtil.deflate(bytes);
                ((HttpPost) req).setEntity(new ByteArrayEntity(bytes));
            }
            HttpResponse res = NetworkState.instance.execute(req, api.httpContext);
            StatusLine sl = res.getStatusLine();
            if (sl.getStatusCode() != HttpStatus.SC_OK) {
                callback.onError("Unexpected response from flap: " + sl);
            } else {
                // The raw stream is closed in finally after parseResponse, whether parsing
                // succeeds, returns null or throws.
                InputStream in = openResponse(req, res);
                try {
                    SocialState result = parseResponse(in);
                    // A null parse result is logged and reported as an error.
                    if (result == null) {
                        ApiService.log.warning("NULL result from flap: %T", 1);
                        callback.onError("Unexpected null response from flap");
                    } else {
                        callback.onObject(result);
                    }
                } finally {
                    in.close();
                }
            }
        } catch (FlapException e) {
            callback.onError(e.getMessage());
        } catch (IOException e) {
            Log.main.error(e);
            callback.onError("unexpected exception: " + e);
        }
    }

    /**
     * Subclasses turn the response body into a SocialState; returning null reports an error to the
     * callback.
     */
    protected abstract SocialState parseResponse(InputStream in) throws IOException;
}
