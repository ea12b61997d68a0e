/*
 * Turns a value's text into the JVM-wide interned String, so repeated codes share one instance;
 * null stays null.
 */
package flipboard.json;

/**
 * Interning helpers: texts that repeat across many records share one String instance.
 */
public final class TextUtil {

    private TextUtil() {
    }

    /** The interned text of value (a String or a token), or null. */
    public static String intern(Object value) {
        return value == null ? null : value.toString().intern();
    }

    /** An interned country or language code. */
    public static String internCode(String code) {
        return intern(code);
    }
}
