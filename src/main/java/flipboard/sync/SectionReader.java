/*
 * Reads a server reply stream one section per readObject call. It uses the buffer's section parser
 * and sets the inherited strict flag.
 */
package flipboard.sync;

import java.io.IOException;
import java.io.InputStream;

final class SectionReader extends ObjectLineStream {
    final ApiService apiService;

    @Override
    protected final Object parseObject() throws IOException {
        return buffer.readSection();
    }

    SectionReader(ApiService apiService, InputStream in) {
        super(in);
        this.apiService = apiService;
        strict = true;
    }
}
