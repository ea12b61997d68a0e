/*
 * Reads a server reply stream as JSON objects for the single-reply request tasks. Each object is
 * parsed with the buffer's response reader, and the inherited strict flag is set.
 */
package flipboard.sync;

import java.io.IOException;
import java.io.InputStream;

public final class JsonResponseReader extends ObjectLineStream {
    final ApiService apiService;

    @Override
    protected final Object parseObject() throws IOException {
        return buffer.readResponse();
    }

    JsonResponseReader(ApiService apiService, InputStream in) {
        super(in);
        this.apiService = apiService;
        strict = true;
    }
}
