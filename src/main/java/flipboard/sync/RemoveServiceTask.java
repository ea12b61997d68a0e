/*
 * Asks the server to remove a service, on a background thread. removeService stores the service
 * name, clears the callback and starts the thread. Every report in execute is guarded by a null
 * check on the callback. execute sends a GET and requires HTTP 200; when a callback is present, it
 * reads one JSON reply and reports its success flag or error message.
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
import flipboard.util.Log;

final class RemoveServiceTask extends FlapTask {
    String service;
    ResultCallback callback;

    RemoveServiceTask(ApiService apiService, SectionStore store) {
        super(apiService, store);
    }

    public final RemoveServiceTask removeService(String service) {
        this.service = service;
        // Each report below checks the callback for null before calling it.
        callback = null;
        start();
        return this;
    }

    @Override
    protected final void execute() {
        String url = apiService.buildUrl("/v1/flipboard/removeService", store, "service", service);
        try {
            HttpGet get = new HttpGet(url);
            get.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            HttpResponse response = NetworkState.instance.execute(get, apiService.httpContext);
            StatusLine status = response.getStatusLine();
            if (status.getStatusCode() != HttpStatus.SC_OK) {
                if(callback != null) {
                    callback.onFailure("Unexpected response from flap: " + status);
                }
                return;
            }

            JsonResponseReader reader = new JsonResponseReader(apiService, openResponse(get, response));
            try {
                // Without a callback the reply body is not parsed, only closed.
                if(callback != null) {
                    EventParams p = (EventParams) reader.readObject();
                    if (p != null) {
                        if (p.getBoolean("success")) {
                            callback.onSuccess(p);
                        } else {
                            callback.onFailure(p.getString("errormessage"));
                        }
                    } else {
                        callback.onFailure("Unexpected null response from flap");
                    }
                }
            } finally {
                reader.close();
            }
        } catch (FlapException e) {
            if(callback != null) {
                callback.onFailure(e.getMessage());
            }
        } catch (IOException e) {
            // I/O errors are logged whether or not a callback is present.
            Log.main.error(e);
            if(callback != null) {
                callback.onFailure("unexpected exception: " + e);
            }
        }
    }
}
