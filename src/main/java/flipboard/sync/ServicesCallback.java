/*
 * Parses downloaded services JSON into a concurrent map from service id to FeedSection and
 * installs it on the owner.
 */
package flipboard.sync;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import flipboard.json.JsonParser;
import flipboard.model.FeedSection;

final class ServicesCallback implements ByteArrayCallback {
    final AppState owner;
    
    ServicesCallback(AppState owner) {
        this.owner = owner;
    }

    @Override
    public final void onDataLoaded(byte[] binary) throws IOException {
        try {
            // The map is filled completely before it replaces owner.services; a duplicate id keeps
            // the last section, and a parse failure is logged, rethrown, and leaves the old map in
            // place.
            ConcurrentHashMap services = new ConcurrentHashMap();
            for (FeedSection section: (List<FeedSection>) new JsonParser(binary).parseServices().services) {
                services.put(section.id, section);
            }
            owner.services = services;
        } catch (IOException e) {
            AppState.log.warn("failed to parse services.json: %-E", e);
            throw e;
        }
    }
}
