/*
 * Fetches a single item by key, optionally within a page, and hands the parsed SectionResponse to
 * a FlapListener. execute(itemKey, pageKey, callback) stores the arguments and calls start(). The
 * overriding execute() builds "/<itemKey>" through makeUrl, issues a GET and reads exactly one
 * object from the response with a SectionReader. A non-200 status, a FlapException or an
 * IOException reaches callback.onError instead.
 */
package flipboard.sync;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;

import flipboard.io.FlapException;
import flipboard.io.NetworkState;
import flipboard.json.InternedString;
import flipboard.model.SectionResponse;
import flipboard.util.Log;
import flipboard.util.UrlUtil;

final class ItemFetchTask extends FlapTask {
    final ApiService api;

    /** the id of the item we're looking for */
    InternedString itemKey;

    /** the page key, or null */
    InternedString pageKey;

    FlapListener callback;


    ItemFetchTask(ApiService api, SectionStore s) {
        super(api, s);
        this.api = api;
    }

    public final ItemFetchTask execute(InternedString itemKey, InternedString pageKey, FlapListener callback) {
        this.itemKey = itemKey;
        this.pageKey = pageKey;
        this.callback = callback;
        super.start();
        return this;
    }

    @Override
    protected final void execute() {
        String url = ApiService.makeUrl(api, "/" + itemKey.toString(), store, new Object [] {});
        // A null pageKey adds nothing; otherwise the key is URL-encoded and appended with '&' to
        // the built URL.
        if (pageKey != null) url += "&pageKey=" + UrlUtil.encode(pageKey.toString());

        try {
            HttpGet get = new HttpGet(url);
            get.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            HttpResponse res = NetworkState.instance.execute(get, api.httpContext);

            StatusLine sl = res.getStatusLine();
            if (sl.getStatusCode() != HttpStatus.SC_OK) {
                callback.onError("Unexpected response from flap: " + sl);
            } else {
                // Only the first object in the body is read; the reader is closed in finally even
                // when the cast or the callback throws.
                SectionReader reader = new SectionReader(api, openResponse(get, res));
                try {
                    SectionResponse section = (SectionResponse) reader.readObject();
                    callback.onResult(section);
                } finally {
                    reader.close();
                }
            }
        } catch (FlapException e) {
            callback.onError(e.getMessage());
        } catch (IOException e) {
            Log.main.error(e);
            callback.onError("Unexpected exception: " + e);
        }
    }

}
