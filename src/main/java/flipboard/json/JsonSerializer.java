/*
 * Builds JSON text by recursive descent over a value. Texts, chars and enums are quoted; numbers
 * and booleans are written as they are; maps and collections are nested; and any other object is
 * written through reflection over its declared fields. The output contains no whitespace or raw
 * newlines, so a newline-separated stream of these values reads back one per call.
 */
package flipboard.json;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import flipboard.model.FeedItem2;

/**
 * Writes maps, lists and model objects as JSON text in the shape JsonParser reads back (model
 * fields under their own names; null fields are left out).
 */
public final class JsonSerializer {

    private JsonSerializer() {
    }

    public static byte[] serialize(FeedItem2 item) throws IOException {
        // Encoded as UTF-8, the charset JsonParser decodes with.
        return toJson(item).getBytes(JsonParser.UTF8);
    }

    public static String serialize(List<InternedString> ids) {
        return toJson(ids);
    }

    public static String toJson(Object o) {
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        return sb.toString();
    }

    /**
     * The order of checks matters: a map-based model such as ConfigData hits the Map branch and is
     * written as its entries, so its declared fields are not written separately.
     */
    private static void write(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof CharSequence || o instanceof Character || o instanceof Enum) {
            quote(sb, o.toString());
        } else if (o instanceof Number || o instanceof Boolean) {
            // Doubles keep Java's form, so 2.0 is written as 2.0 and large values with an
            // exponent, such as 1.0E10, which the parser reads back as Double.
            sb.append(o);
        } else if (o instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry e : ((Map<?, ?>) o).entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                // Keys go through String.valueOf, so token keys become their text and a null key
                // becomes "null".
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (o instanceof Collection) {
            sb.append('[');
            boolean first = true;
            for (Object e : (Collection) o) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                write(sb, e);
            }
            sb.append(']');
        } else {
            sb.append('{');
            // Passing first=true means the first written field gets no leading comma.
            fields(sb, o, true);
            sb.append('}');
        }
    }

    private static void fields(StringBuilder sb, Object o, boolean first) {
        for (Class c = o.getClass(); c != null && c != Object.class && c != HashMap.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                // Unlike JsonParser.fill, this writes final fields; only static, transient and
                // synthetic ones are skipped.
                if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0 || f.isSynthetic()) {
                    continue;
                }
                Object v;
                try {
                    f.setAccessible(true);
                    v = f.get(o);
                } catch (IllegalAccessException e) {
                    // A field that cannot be read is left out.
                    continue;
                }
                // Null references and primitives holding false or zero are left out, and when read
                // back such fields keep their defaults. A boxed Integer 0 is still written,
                // because only primitive-typed fields are checked.
                if (v == null || f.getType().isPrimitive() && (Boolean.FALSE.equals(v) || v instanceof Number && ((Number) v).doubleValue() == 0)) {
                    continue;
                }
                if (!first) {
                    sb.append(',');
                }
                first = false;
                quote(sb, f.getName());
                sb.append(':');
                write(sb, v);
            }
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '"': sb.append("\\\""); break;
            case '\\': sb.append("\\\\"); break;
            case '\n': sb.append("\\n"); break;
            case '\r': sb.append("\\r"); break;
            case '\t': sb.append("\\t"); break;
            default:
                if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
        }
        sb.append('"');
    }
}
