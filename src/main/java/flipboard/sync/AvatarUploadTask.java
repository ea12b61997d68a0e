/*
 * Posts raw avatar image bytes to the flap uploadImage endpoint and reports the outcome through an
 * UploadCallback. upload() stores the bytes, content type and callback and then starts the task;
 * execute() builds the URL, sends the bytes as a chunked entity, and reads one JSON object whose
 * success flag chooses between onSuccess and onError.
 */
package flipboard.sync;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

import flipboard.io.FlapException;
import flipboard.io.NetworkState;
import flipboard.json.EventParams;
import flipboard.util.Log;

/**
 * Uploads avatar image bytes to flap and reports the result to a callback.
 */
final class AvatarUploadTask extends FlapTask {
    final ApiService service;
    private byte[] imageBytes;
    UploadCallback listener;
    private String contentType;
    private long contentLength;

    AvatarUploadTask(ApiService service, SectionStore store) {
        super(service, store);
        this.service = service;
    }

    /**
     * Every field is assigned before start() because execute() reads them; the task is returned so
     * the caller can keep a handle on it.
     */
    public final AvatarUploadTask upload(byte[] imageBytes, String contentType, long contentLength, UploadCallback callback) {
        this.imageBytes = imageBytes;
        this.contentType = contentType;
        this.contentLength = contentLength;
        this.listener = callback;
        super.start();
        return this;
    }

    @Override
    protected final void execute() {
        // The type=Avatar query parameter is added to the URL that buildUrl assembles for this
        // service and store.
        String url = ApiService.buildUrl(service, "/v1/flipboard/uploadImage", store, "type", "Avatar");
        try {
            HttpPost method = new HttpPost(url);

            ByteArrayEntity entity = new ByteArrayEntity(imageBytes);
            entity.setContentType(contentType);
            entity.setChunked(true);
            method.setEntity(entity);

            HttpResponse response = NetworkState.client.execute(method, service.context);
            StatusLine statusLine = response.getStatusLine();
            // Any status other than 200 is reported with the status line text, and the body is
            // never read.
            if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
                listener.onError("Unexpected response from flap: " + statusLine);
                return;
            }

            JsonResponseReader reader = new JsonResponseReader(service, openResponse(method, response));
            try {
                // Only the first JSON object of the response counts; when its success flag is
                // false, the server's errormessage value goes to onError.
                EventParams params = (EventParams) reader.readObject();
                if (params != null) {
                    if (params.getBoolean("success")) {
                        listener.onSuccess(params);
                    } else {
                        listener.onError(params.getString("errormessage"));
                    }
                } else {
                    listener.onError("Unexpected null response from flap");
                }
            } finally {
                // Closing in finally releases the response stream even if a callback throws.
                reader.close();
            }
        } catch (FlapException e) {
            listener.onError(e.getMessage());
        } catch (IOException e) {
            Log.instance.error(e);
            listener.onError("unexpected exception: " + e);
        }
    }
}
