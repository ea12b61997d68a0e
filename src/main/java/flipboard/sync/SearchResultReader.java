/*
 * Reads a search reply stream one search item per readObject call. It uses the buffer's
 * search-item parser and sets the inherited strict flag.
 */
package flipboard.sync;

import java.io.IOException;
import java.io.InputStream;

final class SearchResultReader extends ObjectLineStream {
    final ApiService apiService;

    @Override
    protected final Object parseObject() throws IOException {
        return buffer.readSearchItem();
    }

    SearchResultReader(ApiService apiService, InputStream in) {
        super(in);
        this.apiService = apiService;
        strict = true;
    }
}
