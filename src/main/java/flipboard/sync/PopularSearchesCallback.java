/*
 * Parses downloaded popular-searches JSON and stores the result on the owner; a parse failure is
 * logged and rethrown, and the previous value stays in place.
 */
package flipboard.sync;

import java.io.IOException;

import flipboard.json.JsonParser;

final class PopularSearchesCallback implements ByteArrayCallback {
    final AppState owner;
    
    PopularSearchesCallback(AppState owner) {
        this.owner = owner;
    }

    @Override
    public final void onDataLoaded(byte[] binary) throws IOException {
        try {
            owner.popularSearches = new JsonParser(binary).parseSearches();
        } catch (IOException e) {
            AppState.log.warn("failed to parse popularSearches.json: %-E", e);
            throw e;
        }
    }
}
