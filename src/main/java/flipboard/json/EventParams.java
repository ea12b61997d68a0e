/*
 * A map of JSON values whose lookups fall back to walking dotted paths through nested maps.
 * JsonParser builds every JSON object as one of these, and toString writes it back through
 * JsonSerializer.
 */
package flipboard.json;

import java.util.HashMap;
import java.util.Map;

/**
 * A JSON object as a map. get and getMap also take dotted paths ("state.data.tocSectionPages");
 * toString gives JSON text that JsonParser reads back.
 */
public class EventParams extends HashMap<String, Object> {

    @Override
    public Object get(Object key) {
        Object v = super.get(key);
        // A key stored literally wins over a path lookup, even one that contains dots. Only a
        // missing String key with a dot walks nested maps, so get("a.b") on {"a":{"b":1}} gives 1.
        if (v != null || !(key instanceof String) || ((String) key).indexOf('.') < 0) {
            return v;
        }
        Object cur = this;
        for (String part : ((String) key).split("\\.")) {
            // A path that runs into a list, text, number or missing part before its last segment
            // yields null.
            if (!(cur instanceof Map)) {
                return null;
            }
            cur = ((Map) cur).get(part);
        }
        return cur;
    }

    public Map getMap(String path) {
        Object v = get(path);
        return v instanceof Map ? (Map) v : null;
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : v.toString();
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        // A non-Boolean value counts as true only when its text parses as true, so "TRUE" gives
        // true and the number 1 gives false.
        return v instanceof Boolean ? (Boolean) v : v != null && Boolean.parseBoolean(v.toString());
    }

    /** Puts only a value that says something: not null and not false. */
    public EventParams putOptional(String key, Object value) {
        if (value != null && !Boolean.FALSE.equals(value)) {
            put(key, value);
        }
        return this;
    }

    @Override
    public void putAll(Map<? extends String, ?> m) {
        // A null map is ignored instead of throwing.
        if (m != null) {
            super.putAll(m);
        }
    }

    @Override
    public String toString() {
        return JsonSerializer.toJson(this);
    }
}
