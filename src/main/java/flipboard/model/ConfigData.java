/*
 * Parsed as a map holding every config key; then its two fields, keyed by tokens, are also set
 * from the same object's "idioms" and "variants" entries.
 */
package flipboard.model;

import java.util.Map;

import flipboard.json.EventParams;
import flipboard.json.InternedString;

/**
 * config.json: all its values as a map, plus the overrides per device idiom ("aphone") and per
 * variant ("china").
 */
public class ConfigData extends EventParams {
    public Map<InternedString, EventParams> idioms;
    public Map<InternedString, EventParams> variants;
}
