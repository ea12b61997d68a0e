package flipboard.sync;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one response object per parseObject call.
 */
public final class JsonResponseReader extends ObjectLineStream {
    final ApiService apiService;

    @Override
    protected final Object parseObject() throws IOException {
        return buffer.readResponse();
    }

    JsonResponseReader(ApiService o, InputStream in) {
        super(in);
        apiService = o;
        // Strict mode is on here, unlike ListReader.
        strict = true;
    }
}
