// Part of the stand-in for the app's backend (stubs/backend), for running and testing the app on this
// machine: a minimal JSON reader (objects as LinkedHashMaps, lists, strings, Long/Double, booleans,
// null) and a one-line writer.
package stubs.backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    static Object parse(String text) {
        Json p = new Json(text);
        Object v = p.value();
        if (p.skip() < text.length()) throw new IllegalArgumentException("JSON: trailing text at " + p.i);
        return v;
    }

    private int skip() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }

    private char next(String allowed) {
        char c = s.charAt(skip());
        if (allowed.indexOf(c) < 0) throw new IllegalArgumentException("JSON: one of " + allowed + " expected at " + i);
        i++;
        return c;
    }

    private Object value() {
        char c = s.charAt(skip());
        if (c == '{' || c == '[') {
            i++;
            Map m = new LinkedHashMap();
            List l = new ArrayList();
            if (s.charAt(skip()) == (c == '{' ? '}' : ']')) i++;
            else do {
                if (c == '[') l.add(value());
                else {
                    skip();
                    String k = string();
                    next(":");
                    m.put(k, value());
                }
            } while (next(c == '{' ? ",}" : ",]") == ',');
            return c == '{' ? m : l;
        }
        if (c == '"') return string();
        int start = i;
        while (i < s.length() && ",:]} \t\r\n".indexOf(s.charAt(i)) < 0) i++;
        String w = s.substring(start, i);
        if (w.equals("true") || w.equals("false")) return Boolean.valueOf(w);
        if (w.equals("null")) return null;
        // Unlike standard JSON, a bare word other than true, false or null is read as a number: an
        // optional minus and digits give a Long (more than Long's range throws), anything else
        // goes to Double.valueOf, which also takes forms JSON lacks, such as NaN or 1e3f.
        return w.matches("-?\\d+") ? (Object) Long.valueOf(w) : (Object) Double.valueOf(w);
    }

    private String string() {
        next("\"");
        StringBuilder b = new StringBuilder();
        for (char c; (c = s.charAt(i++)) != '"'; ) {
            if (c != '\\') {
                b.append(c);
            } else if ((c = s.charAt(i++)) == 'u') {
                b.append((char) Integer.parseInt(s.substring(i, i += 4), 16));
            } else {
                // Unlike the JSON standard, an unknown escape letter such as \x is not rejected
                // but kept as the letter itself.
                int k = "nrtbf".indexOf(c);
                b.append(k < 0 ? c : "\n\r\t\b\f".charAt(k));
            }
        }
        return b.toString();
    }

    /** Compact JSON on one line: newlines inside strings are escaped. */
    static String write(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    private static void write(StringBuilder b, Object v) {
        if (v instanceof Map) {
            b.append('{');
            for (Map.Entry e : ((Map<?, ?>) v).entrySet()) {
                if (b.charAt(b.length() - 1) != '{') b.append(',');
                write(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
            }
            b.append('}');
        } else if (v instanceof List) {
            b.append('[');
            for (Object o : (List) v) {
                if (b.charAt(b.length() - 1) != '[') b.append(',');
                write(b, o);
            }
            b.append(']');
        } else if (v == null || v instanceof Number || v instanceof Boolean) {
            b.append(v);
        } else {
            b.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20 || c == 0x2028 || c == 0x2029) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
