package flipboard.sync;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one list per parseObject call. Unlike the other readers, it leaves strict unset.
 */
final class ListReader extends ObjectLineStream {
    final ApiService apiService;

    @Override
    protected final Object parseObject() throws IOException {
        return buffer.readList();
    }

    ListReader(ApiService o, InputStream in) {
        super(in);
        apiService = o;
    }
}
