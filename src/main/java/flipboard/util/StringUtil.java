/*
 * Replaces a null CharSequence with an empty string and returns every other value unchanged.
 */
package flipboard.util;

/** Small text helpers. */
public final class StringUtil {

    private StringUtil() {
    }

    public static CharSequence nullToEmpty(CharSequence s) {
        return s == null ? "" : s;
    }
}
