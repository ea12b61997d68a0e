/*
 * Fetches the user's info from flap with a GET and passes either a UserInfo or an error message to
 * the callback. fetch() stores the callback and starts the task. execute() builds the URL with
 * states=user, reads one object through UserInfoParser, and attaches the tocSectionPages list from
 * the response root when the root has one.
 */
package flipboard.sync;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;

import flipboard.io.FlapException;
import flipboard.io.NetworkState;
import flipboard.model.UserInfo;
import flipboard.util.Log;

final class UserInfoTask extends FlapTask {
    final ApiService service;
    protected ObjectListener callback;

    UserInfoTask(ApiService service, SectionStore store) {
        super(service, store);
        this.service = service;
    }

    /**
     * The callback is set before start() because execute() reports every result through it.
     */
    public final UserInfoTask fetch(ObjectListener listener) {
        this.callback = listener;
        super.start();
        return this;
    }

    @Override
    protected final void execute() {
        String url = ApiService.buildUrl(service, "/v1/flipboard/userInfo", store, "states", "user");
        ApiService.log.info("userInfo url: %s", url);
        try {
            HttpRequest method = new HttpGet(url);
            method.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            HttpResponse response = NetworkState.client.execute(method, service.context);
            StatusLine statusLine = response.getStatusLine();
            // Any status other than 200 is reported with the status line text, and the body is
            // never read.
            if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
                callback.onError("Unexpected response from flap: " + statusLine);
                return;
            }

            ObjectLineStream reader = new UserInfoParser(this, openResponse(method, response));
            try {
                UserInfo info = (UserInfo) reader.readObject();
                if (info != null) {
                    // Looked up on the reader's root after readObject; when it is missing, the
                    // info is delivered without it.
                    List tocSectionPages = (List) reader.root.get("state.data.tocSectionPages");
                    if (tocSectionPages != null) {
                        info.setTocSectionPages(tocSectionPages);
                    }
                    callback.onObject(info);
                } else {
                    // A missing object is logged and reported as an error, never passed on as
                    // null.
                    ApiService.log.warn("NULL result from flap: %T", 1);
                    callback.onError("Unexpected null response from flap");
                }
            } finally {
                reader.close();
            }
        } catch (FlapException e) {
            callback.onError(e.getMessage());
        } catch (IOException e) {
            Log.instance.error(e);
            callback.onError("unexpected exception: " + e);
        }
    }
}
