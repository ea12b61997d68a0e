package flipboard.sync;

import java.io.IOException;
import java.io.InputStream;

import flipboard.model.FeedItem2;

/**
 * Reads one list per parseObject call. Unlike the other readers, it leaves strict unset.
 */
final class ListReader extends ObjectLineStream {
    final ApiService apiService;
    /** the user revision of the last userMetadata line read, 0 before one. */
    int revision;

    @Override
    protected final Object parseObject() throws IOException {
        FeedItem2 item = (FeedItem2) buffer.readItem();
        if (item != null && item.userMeta != null) revision = item.userMeta.revision;
        return item;
    }

    /** Ends a blocking readObject() on another thread by closing the stream without waiting. */
    final void abort() {
        closeAsync();
    }

    ListReader(ApiService apiService, InputStream in) {
        super(in);
        this.apiService = apiService;
    }
}
