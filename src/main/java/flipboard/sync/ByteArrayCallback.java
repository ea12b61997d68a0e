/*
 * Callback that is handed a file's complete bytes; an IOException it throws counts as a failed
 * load.
 */
package flipboard.sync;

import java.io.IOException;

/**
 * Receives the whole content of a loaded JSON file (config.json, services.json, sections.json,
 * popularSearches.json).
 */
public interface ByteArrayCallback {
    void onDataLoaded(byte[] data) throws IOException;
}
