/*
 * Parses downloaded config JSON into ConfigData, lays the aphone idiom block and, on China builds,
 * the china variant block over the top-level keys, and then installs the result on the owner and
 * applies it.
 */
package flipboard.sync;

import java.io.IOException;

import flipboard.json.EventParams;
import flipboard.json.InternedString;
import flipboard.json.JsonParser;
import flipboard.model.ConfigData;

final class ConfigCallback implements ByteArrayCallback {
    final AppState owner;
    
    ConfigCallback(AppState owner) {
        this.owner = owner;
    }

    @Override
    public final void onDataLoaded(byte[] binary) throws IOException {
        // The copy is taken before the first parse, so the later map parses read the bytes as they
        // arrived.
        byte[] copy = new byte[binary.length];
        System.arraycopy(binary, 0, copy, 0, binary.length);
        try {
            EventParams idiomConfig = null;
            ConfigData config = new JsonParser(binary).parse();
            // If an idioms.aphone block exists, its keys overwrite the top-level keys of the same
            // name and the idioms key is dropped.
            if (!(config.idioms == null || config.idioms.get(InternedString.of("aphone")) == null)) {
                idiomConfig = new JsonParser(copy).parseMap();
                idiomConfig.putAll(idiomConfig.getMap("idioms.aphone"));
                idiomConfig.remove("idioms");
            }
            if (AppState.isChina && config.variants != null) {
                if (config.variants.get(InternedString.of("china")) != null) {
                    if (idiomConfig == null) {
                        idiomConfig = new JsonParser(copy).parseMap();
                    }
                    idiomConfig.putAll(idiomConfig.getMap("variants.china"));
                    idiomConfig.remove("variants");
                }
            }
            if (idiomConfig != null) {
                // The merged map is turned back into text and parsed again, so overrides reach
                // ConfigData the same way as the plain file.
                config = new JsonParser(idiomConfig.toString()).parse();
            }
            owner.config = config;
            AppState.applyConfig(owner);
        } catch (IOException e) {
            // A parse failure is logged and rethrown, and owner.config keeps its previous value.
            AppState.log.warn("failed to parse config.json: %-E", e);
            throw e;
        }
    }
}
