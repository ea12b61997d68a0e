/*
 * Uploads an image file to the flap imageURL endpoint with its width and height and reports the
 * outcome through an UploadCallback. upload() stores the file, MIME type, size and callback and
 * then starts the task; execute() sends the file as a chunked entity and reads one JSON object
 * whose success flag chooses between onSuccess and onError.
 */
package flipboard.sync;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;

import flipboard.io.FlapException;
import flipboard.io.NetworkState;
import flipboard.json.EventParams;
import flipboard.util.Log;

/**
 * Uploads an image file to flap and reports the result to a callback.
 */
public final class ImageUploadTask extends FlapTask {
    final ApiService service;
    private File imageFile;
    private String mimeType;
    UploadCallback listener;
    private long contentLength;
    private int width;
    private int height;

    ImageUploadTask(ApiService service, SectionStore store) {
        super(service, store);
        this.service = service;
    }

    /**
     * Every field is assigned before start() because execute() reads them; the task is returned so
     * the caller can keep a handle on it.
     */
    public final ImageUploadTask upload(File imageFile, String mimeType, long contentLength, int width, int height, UploadCallback callback) {
        this.imageFile = imageFile;
        this.mimeType = mimeType;
        this.contentLength = contentLength;
        this.listener = callback;
        this.width = width;
        this.height = height;
        super.start();
        return this;
    }

    @Override
    protected final void execute() {
        // Width and height go into the query string, not the body.
        String url = ApiService.buildUrl(service, "/v1/social/imageURL", store, "width", width, "height", height);
        try {
            HttpPost method = new HttpPost(url);

            FileEntity entity = new FileEntity(imageFile, mimeType);
            // The file is streamed in chunks, so its size is not sent as a Content-Length header.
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
