package flipboard.util;

/** Small text helpers. */
public final class StringUtil {

    private StringUtil() {
    }

    public static CharSequence nullToEmpty(CharSequence s) {
        return s == null ? "" : s;
    }

    public static String format(String fmt, Object... args) {
        return Strings.format(fmt, args);
    }
}
