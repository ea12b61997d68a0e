/*
 * Marks a section's items read or unread on the server, on a background thread. markRead and
 * markUnread differ only in the action word that chooses the endpoint. Both store the section id,
 * the items and the callback, then start the thread. execute encodes the ids as form data, POSTs
 * it, requires HTTP 200, and reports the JSON reply's success flag or error message to the
 * callback.
 */
package flipboard.sync;

import java.io.IOException;
import java.util.Collection;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

import flipboard.json.EventParams;
import flipboard.model.FeedItem;
import flipboard.io.FlapException;
import flipboard.io.NetworkState;
import flipboard.util.UrlUtil;

final class MarkReadTask extends FlapTask {
    String action;
    String sectionId;
    /**
     * Must hold FeedItem elements, because execute casts each one.
     */
    Collection items;
    ResultCallback callback;

    MarkReadTask(ApiService apiService, SectionStore store) {
        super(apiService, store);
    }

    public final void markRead(String id, Collection items, ResultCallback callback) {
        action = "read";
        sectionId = id;
        this.items = items;
        this.callback = callback;
        // All fields are set before start, so the thread reads this call's values.
        super.start();
    }

    public final void markUnread(String id, Collection items, ResultCallback callback) {
        action = "unread";
        sectionId = id;
        this.items = items;
        this.callback = callback;
        super.start();
    }

    @Override
    protected final void execute() {
        // No query parameters are added, because the section and item ids go in the POST body
        // instead.
        String url = apiService.buildUrl("/v1/social/" + action, store);
        StringBuilder postData = new StringBuilder();
        // With a null section id and null items, the body is empty.
        if (sectionId != null) {
            postData.append("sectionid=").append(UrlUtil.encode(sectionId));
        }
        if (items != null) {
            for (FeedItem item : (Collection<FeedItem>) items) {
                // The separator goes before each pair except the first. For example, section s1
                // with items a and b gives sectionid=s1&oid=a&oid=b.
                if (postData.length() > 0) {
                    postData.append("&");
                }
                // Item ids are URL encoded, like the section id.
                postData.append("oid=").append(UrlUtil.encode(item.id.toString()));
            }
        }
        String postDataStr = postData.toString();
        try {
            HttpPost post = new HttpPost(url);
            post.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            post.setEntity(new ByteArrayEntity(postDataStr.getBytes()));
            HttpResponse response = NetworkState.instance.execute(post, apiService.httpContext);
            StatusLine status = response.getStatusLine();
            // Any status other than 200 ends the run before a reply reader is created.
            if (status.getStatusCode() != HttpStatus.SC_OK) {
                callback.onFailure("Unexpected response from flap: " + status);
                return;
            }

            JsonResponseReader reader = new JsonResponseReader(apiService, openResponse(post, response));
            try {
                EventParams params = (EventParams) reader.readObject();
                if (params != null) {
                    if (params.getBoolean("success")) {
                        callback.onSuccess(params);
                    } else {
                        callback.onFailure(params.getString("errormessage"));
                    }
                } else {
                    callback.onFailure("Unexpected null response from flap");
                }
            } finally {
                // Closes the stream whether parsing succeeded or threw.
                reader.close();
            }
        } catch (FlapException e) {
            callback.onFailure(e.getMessage());
        } catch (IOException ex) {
            // Both exception types report just their message, and nothing is logged here.
            callback.onFailure(ex.getMessage());
        }
    }
}
