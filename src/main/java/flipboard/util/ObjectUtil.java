/*
 * Null-safe equality: two nulls are equal, and a null never equals a non-null value.
 */
package flipboard.util;

/** Object helpers. */
public final class ObjectUtil {

    private ObjectUtil() {
    }

    /** Null-safe equality. */
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
