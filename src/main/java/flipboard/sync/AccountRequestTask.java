/*
 * Runs a sign-in or sign-up request. execute calls request with the subclass's URL, then stores
 * the returned user id and saves one Account for the app's own service and one for each entry in
 * myServices, then notifies the listener. request is shared and static: it issues the GET through
 * NetworkState with the ApiService's HTTP context and turns every failure into an IOException, so
 * execute has only one failure path.
 */
package flipboard.sync;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;

import flipboard.io.NetworkState;
import flipboard.json.EventParams;

/**
 * Signs in or creates the app's own account: requests the subclass's URL and reads the one-line
 * reply {"success", "errormessage", "userid", ...}. On success the user id becomes the store's user
 * before the listener hears of it.
 */
abstract class AccountRequestTask extends FlapTask {
    /**
     * Must be set before execute runs, because both the success and the failure path call it
     * without a null check.
     */
    AccountListener listener;

    AccountRequestTask(ApiService apiService, SectionStore store) {
        super(apiService, store);
    }

    protected abstract String getRequestUrl();

    @Override
    protected final void execute() {
        EventParams result;
        try {
            // Any IOException, whether a bad status, an empty reply or success=false, ends here,
            // and the exception's message goes to onFailure.
            result = request(this, getRequestUrl());
        } catch (IOException e) {
            listener.onFailure(e.getMessage());
            return;
        }
        // String.valueOf turns a missing userid into the text "null" rather than null.
        store.setUserId(String.valueOf(result.get("userid")));
        // The signed-in user is the account of the app's own service, beside the services it linked.
        store.saveAccount(Account.fromReply("flipboard", result));
        java.util.List linked = (java.util.List) result.get("myServices");
        // A missing myServices list skips the loop. Each entry must be a Map whose "service" value
        // names its service.
        for (int i = 0; linked != null && i < linked.size(); i++) {
            java.util.Map service = (java.util.Map) linked.get(i);
            store.saveAccount(Account.fromReply(String.valueOf(service.get("service")), service));
        }
        // Called only after the user id and every account have been saved, so the listener sees
        // the store already updated.
        listener.onSuccess(result);
    }

    /**
     * GETs url and returns its result object. A non-200 status, an empty reply or success=false
     * (with the server's errormessage) are thrown as IOExceptions.
     */
    static EventParams request(FlapTask task, String url) throws IOException {
        HttpGet get = new HttpGet(url);
        // The form content type is sent on a GET, which has no body.
        get.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        HttpResponse response = NetworkState.instance.execute(get, task.apiService.httpContext);
        StatusLine status = response.getStatusLine();
        if (status.getStatusCode() != HttpStatus.SC_OK) {
            throw new IOException("Unexpected response from flap: " + status);
        }
        // The body is opened through the task, so that task's response handling applies to it.
        JsonResponseReader reader = new JsonResponseReader(task.apiService, task.openResponse(get, response));
        try {
            // Only the first JSON object of the reply is read.
            EventParams p = (EventParams) reader.readObject();
            if (p == null) {
                throw new IOException("Unexpected null response from flap");
            }
            if (!p.getBoolean("success")) {
                throw new IOException(p.getString("errormessage"));
            }
            return p;
        } finally {
            // The reader is closed on every path, including the throws above.
            reader.close();
        }
    }
}
