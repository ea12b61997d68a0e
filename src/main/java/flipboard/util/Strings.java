/*
 * Walks the format string once, copying plain characters and filling each code with the next
 * argument in order. Codes it does not handle itself are passed one at a time to String.format.
 * Two private helpers build the exception and stack output, and join concatenates a collection
 * with a separator between items.
 */
package flipboard.util;

import java.util.Collection;
import java.util.Iterator;

/**
 * String formatting with the app's own codes, and joining.
 * Codes: %s (text), %d (number; %,d with grouping), %E (exception with its stack trace), %-E (the
 * exception's text only), %nE (the exception with n stack lines), %T (the calling code's stack
 * trace, skipping the given number of frames), %% (a percent sign). Anything else goes to
 * String.format.
 */
public final class Strings {

    private Strings() {
    }

    public static String format(String fmt, Object... args) {
        if (fmt == null) {
            return null;
        }
        // A null array, as from format("%s", (Object[]) null), is treated as one null argument.
        if (args == null) {
            args = new Object[] { null };
        }
        StringBuilder sb = new StringBuilder();
        int arg = 0;
        int n = fmt.length();
        for (int i = 0; i < n; i++) {
            char c = fmt.charAt(i);
            if (c != '%' || i + 1 >= n) {
                sb.append(c);
                continue;
            }
            int start = i++;
            // Skips flag, width, precision and index characters, so for "%,d" this stops on 'd'
            // with flags ",".
            while (i < n && "-,#+ 0123456789.$".indexOf(fmt.charAt(i)) >= 0) {
                i++;
            }
            // A code cut off by the end of the text, such as a trailing "%5", is copied as
            // written.
            if (i >= n) {
                sb.append(fmt, start, n);
                break;
            }
            char conv = fmt.charAt(i);
            String flags = fmt.substring(start + 1, i);
            // %% never uses up an argument, whatever flags stand between the two signs.
            if (conv == '%') {
                sb.append('%');
                continue;
            }
            if (arg >= args.length) {
                // no argument left: the code stays as written
                sb.append(fmt, start, i + 1);
                continue;
            }
            // Every other code, %T included, takes the next argument in order, and an index such
            // as "2$" does not change which argument that is.
            Object a = args[arg++];
            switch (conv) {
            case 's':
                // Flags are ignored for %s, so "%5s" with "ab" gives "ab" with no padding.
                sb.append(a);
                break;
            case 'E':
                exception(sb, a, flags);
                break;
            case 'T':
                trace(sb, a instanceof Number ? ((Number) a).intValue() : 0);
                break;
            default:
                try {
                    // "%,d" with 1234567 gives "1,234,567".
                    sb.append(String.format(fmt.substring(start, i + 1), a));
                } catch (RuntimeException e) {
                    // A code that String.format rejects, such as %d with "abc", is written as
                    // "%d=abc" rather than failing the whole line.
                    sb.append(fmt, start, i + 1).append('=').append(a);
                }
            }
        }
        return sb.toString();
    }

    private static void exception(StringBuilder sb, Object a, String flags) {
        if (!(a instanceof Throwable)) {
            sb.append(a);
        } else if (flags.startsWith("-")) {
            sb.append(a);
        } else {
            // Non-digit flags become zeros before parsing, so "3" keeps three frames per
            // throwable, "+5" keeps five and "," keeps none.
            int depth = flags.length() > 0 ? Integer.parseInt(flags.replaceAll("[^0-9]", "0")) : Integer.MAX_VALUE;
            for (Throwable t = (Throwable) a; t != null; t = t.getCause()) {
                // Prints each throwable in the cause chain with the same frame limit, and only the
                // first has no "caused by" prefix.
                sb.append(t == a ? "" : "\ncaused by: ").append(t);
                StackTraceElement[] st = t.getStackTrace();
                for (int k = 0; k < st.length && k < depth; k++) {
                    sb.append("\n    at ").append(st[k]);
                }
            }
        }
    }

    private static void trace(StringBuilder sb, int skip) {
        // The stack is captured here, so its top frames belong to Strings and, for log calls, to
        // Log.
        StackTraceElement[] st = new Throwable().getStackTrace();
        int k = 0;
        // skip the frames of the formatter and the log itself
        while (k < st.length && (st[k].getClassName().equals(Strings.class.getName()) || st[k].getClassName().equals(Log.class.getName()))) {
            k++;
        }
        // skip then drops further caller frames, and a skip past the end of the stack prints
        // nothing.
        for (k += skip; k < st.length; k++) {
            sb.append("\n    at ").append(st[k]);
        }
    }

    public static String join(String separator, Collection items) {
        return join(separator, items, null);
    }

    /**
     * A null collection gives an empty string. The separator goes only between items, so join(",
     * ", [a, b]) gives "a, b". Without a KeyFunction, a null item prints as "null".
     */
    public static String join(String separator, Collection items, KeyFunction key) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            for (Iterator it = items.iterator(); it.hasNext();) {
                Object o = it.next();
                sb.append(key != null ? key.toKey(o) : String.valueOf(o));
                if (it.hasNext()) {
                    sb.append(separator);
                }
            }
        }
        return sb.toString();
    }
}
