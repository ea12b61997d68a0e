/*
 * Turns JSON text into model objects in two stages. First, next and value tokenize one value from
 * the buffer into EventParams maps, ArrayLists, Strings, Integers, Longs, Doubles and Booleans.
 * Then convert and fill map that raw value onto the requested type by reflection, matching keys to
 * field names. The buffer keeps its read position between calls, so successive reads return
 * successive values, and append drops consumed text before adding more.
 */
package flipboard.json;

import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import flipboard.model.CategoryGroup;
import flipboard.model.ConfigData;
import flipboard.model.ContentItem;
import flipboard.model.FeedItem2;
import flipboard.model.SearchItem;
import flipboard.model.SectionResponse;
import flipboard.model.SectionsResponse;
import flipboard.model.ServicesResponse;
import flipboard.model.UserInfo;
import flipboard.model.UserState;

/**
 * Reads JSON values one at a time from a growing text buffer (newline-delimited JSON: each read
 * consumes one value). Objects are mapped onto the model classes by field name: a key fills the
 * field of the same name; nested objects, lists, maps and string tokens (InternedString) are
 * converted to the field's declared type; unknown keys are ignored.
 */
public class JsonParser {
    static final Charset UTF8 = Charset.forName("UTF-8");
    private final StringBuilder text = new StringBuilder();
    /**
     * Index of the first unread char in text; everything before it has been consumed.
     */
    private int pos;

    public JsonParser(byte[] data, int offset, int length) {
        text.append(new String(data, offset, length, UTF8));
    }

    public JsonParser(byte[] data) {
        this(data, 0, data.length);
    }

    public JsonParser(String s) {
        text.append(s);
    }

    /** Adds more text behind what is still unread. */
    public void append(byte[] data, int offset, int length) throws EOFException {
        // Consumed text is cut first and pos is reset to match, so the buffer holds only unread
        // text plus the new bytes.
        text.delete(0, pos);
        pos = 0;
        text.append(new String(data, offset, length, UTF8));
    }

    /**
     * One value in its plain form: an object comes back as ConfigData (a map that also carries the
     * config fields), a list as a list whose strings are InternedString tokens.
     */
    public <T> T parse() throws IOException {
        // At the end of the text next gives null, which passes through unchanged.
        Object v = next();
        if (v instanceof Map) {
            // Converted as ConfigData, so the object's keys both fill the map and set its idioms
            // and variants fields.
            v = convert(v, ConfigData.class, null);
        } else if (v instanceof List) {
            // Every element becomes a token: strings as they are, whole Doubles such as 2.0 as
            // "2", and nested objects as their JSON text.
            v = convert(v, List.class, InternedString.class);
        }
        return (T) v;
    }

    public EventParams parseMap() throws IOException {
        return (EventParams) nextOf(EventParams.class);
    }

    public Object readResponse() throws IOException {
        return parseMap();
    }

    public FeedItem2 readItem() throws IOException {
        return (FeedItem2) nextOf(FeedItem2.class);
    }

    public FeedItem2 readTocItem() throws IOException {
        return readItem();
    }

    public List<FeedItem2> readItems() throws IOException {
        // The end of the text gives null; a value that is not a list throws IOException.
        return (List<FeedItem2>) convert(next(), List.class, FeedItem2.class);
    }

    public SectionResponse readSection() throws IOException {
        return (SectionResponse) nextOf(SectionResponse.class);
    }

    public SearchItem readSearchItem() throws IOException {
        return (SearchItem) nextOf(SearchItem.class);
    }

    public UserInfo readUserInfo() throws IOException {
        return (UserInfo) nextOf(UserInfo.class);
    }

    public UserState readUserState() throws IOException {
        return (UserState) nextOf(UserState.class);
    }

    public SectionsResponse readSections() throws IOException {
        return (SectionsResponse) nextOf(SectionsResponse.class);
    }

    public ServicesResponse parseServices() throws IOException {
        return (ServicesResponse) nextOf(ServicesResponse.class);
    }

    /** The services menu: its items are the listed services unless the file names them apart. */
    public ServicesResponse readServices() throws IOException {
        ServicesResponse r = parseServices();
        // Only a missing items list is replaced; an empty one is kept.
        if (r != null && r.items == null) {
            r.items = r.services;
        }
        return r;
    }

    /** popularSearches.json: the queries, listed as texts or as objects with "query". */
    public List<String> parseSearches() throws IOException {
        Object v = next();
        // Accepts either a bare list or an object that wraps it under "searches".
        if (v instanceof Map) {
            v = ((Map) v).get("searches");
        }
        List<String> out = new ArrayList<String>();
        for (Object o : (List) convert(v, List.class, Object.class)) {
            // Object entries contribute their "query" value. Entries with no query, and null
            // entries, are skipped.
            o = o instanceof Map ? ((Map) o).get("query") : o;
            if (o != null) {
                out.add(o.toString());
            }
        }
        return out;
    }

    /** Fills the fields of target from one JSON object. */
    public void readInto(Object target) throws IOException {
        Object v = next();
        if (!(v instanceof Map)) {
            // Unlike the typed reads, the end of the text is an error here, since null is not a
            // Map.
            throw new IOException("JSON object expected");
        }
        fill(target, (Map) v);
    }

    private Object nextOf(Class c) throws IOException {
        return convert(next(), c, null);
    }

    // ---- mapping onto classes

    static void fill(Object target, Map map) throws IOException {
        // Walks the class and its superclasses, stopping at HashMap so that a map-based model
        // (ConfigData, EventParams) only has its own declared fields set.
        for (Class c = target.getClass(); c != null && c != Object.class && c != HashMap.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                // Static, final and transient fields are never set. Fields whose key is absent
                // keep their current value, while a key present with null clears a reference
                // field.
                if ((mod & (Modifier.STATIC | Modifier.FINAL | Modifier.TRANSIENT)) != 0 || !map.containsKey(f.getName())) {
                    continue;
                }
                Object v = map.get(f.getName());
                // A JSON null cannot go into a primitive, so such a field keeps its value.
                if (v == null && f.getType().isPrimitive()) {
                    continue;
                }
                try {
                    f.setAccessible(true);
                    // The generic type carries the element types, so a List<Category> field gets
                    // Category objects.
                    f.set(target, convert(v, f.getGenericType(), null));
                } catch (IllegalAccessException e) {
                    throw new IOException("cannot set " + f, e);
                }
            }
        }
    }

    /** Converts a parsed value to type t; elem is the element type when t is a raw collection. */
    static Object convert(Object v, Type t, Type elem) throws IOException {
        if (v == null) {
            return null;
        }
        Type[] args = null;
        if (t instanceof ParameterizedType) {
            // Type arguments are kept for collection and map elements before the type is reduced
            // to its raw class.
            args = ((ParameterizedType) t).getActualTypeArguments();
            t = ((ParameterizedType) t).getRawType();
        }
        if (!(t instanceof Class)) {
            // Wildcards and type variables leave the value as parsed.
            return v;
        }
        Class c = (Class) t;
        if (c == Object.class) {
            return v;
        } else if (c == String.class || c == CharSequence.class) {
            // A nested object or list read into a text field is kept as its JSON text.
            return v instanceof Map || v instanceof List ? JsonSerializer.toJson(v) : v.toString();
        } else if (c == InternedString.class) {
            // Whole Doubles lose their fraction, so 2.0 becomes "2". Integers and Longs from the
            // parser keep their digits through toString.
            return InternedString.of(v instanceof Double && (Double) v == Math.rint((Double) v) ? String.valueOf(((Double) v).longValue()) : v.toString());
        } else if (c == boolean.class || c == Boolean.class) {
            // Any other value goes through Boolean.valueOf, so only the text "true" (in any letter
            // case) becomes true.
            return v instanceof Boolean ? v : Boolean.valueOf(v.toString());
        } else if (c.isPrimitive() || Number.class.isAssignableFrom(c)) {
            // Booleans count as 1 or 0 and texts are parsed as Double, so "12.7" into an int gives
            // 12. A non-numeric text throws NumberFormatException, not IOException.
            Number n = v instanceof Number ? (Number) v : v instanceof Boolean ? (Number) ((Boolean) v ? 1 : 0) : Double.valueOf(v.toString());
            if (c == int.class || c == Integer.class) return n.intValue();
            if (c == long.class || c == Long.class) return n.longValue();
            if (c == float.class || c == Float.class) return n.floatValue();
            if (c == double.class || c == Double.class) return n.doubleValue();
            if (c == short.class || c == Short.class) return n.shortValue();
            // Remaining primitive and Number targets get byteValue, which narrows like a cast: 300
            // becomes 44.
            return n.byteValue();
        } else if (Collection.class.isAssignableFrom(c)) {
            if (!(v instanceof List)) {
                throw new IOException("JSON list expected for " + c.getSimpleName());
            }
            // The element type comes from the declared generics, else from the elem hint;
            // otherwise elements stay as parsed.
            Type e = args != null ? args[0] : elem != null ? elem : Object.class;
            // Always an ArrayList, whatever collection type was declared.
            List out = new ArrayList();
            for (Object o : (List) v) {
                out.add(convert(o, e, null));
            }
            return out;
        } else if (Map.class.isAssignableFrom(c)) {
            if (!(v instanceof Map)) {
                throw new IOException("JSON object expected for " + c.getSimpleName());
            }
            // Any map type that EventParams can stand in for (Map, HashMap, EventParams) gets an
            // EventParams, so dotted lookups work. Other map types such as ConfigData are built
            // through their no-argument constructor.
            Map out = c.isAssignableFrom(EventParams.class) ? new EventParams() : (Map) newInstance(c);
            for (Map.Entry en : ((Map<?, ?>) v).entrySet()) {
                // Without type arguments, keys and values are copied as parsed. Otherwise both are
                // converted, so a Map<InternedString, EventParams> gets token keys.
                out.put(args == null ? en.getKey() : convert(en.getKey(), args[0], null),
                        args == null ? en.getValue() : convert(en.getValue(), args[1], null));
            }
            if (out instanceof ConfigData) {
                // ConfigData is both map and model: after holding every entry, it also has its
                // declared fields set from the same object.
                fill(out, (Map) v);
            }
            return out;
        } else if (v instanceof Map) {
            // a drawer row read without a more specific type is a guide entry
            Object o = newInstance(c == flipboard.model.FeedItem.class ? ContentItem.class : c);
            fill(o, (Map) v);
            return o;
        }
        // Reached when a list or scalar is offered to a model class, for example a string where an
        // object is expected.
        throw new IOException("cannot read " + v.getClass().getSimpleName() + " as " + c.getSimpleName());
    }

    private static Object newInstance(Class c) throws IOException {
        try {
            java.lang.reflect.Constructor k = c.getDeclaredConstructor();
            // setAccessible lets private no-argument constructors be used too.
            k.setAccessible(true);
            return k.newInstance();
        } catch (Exception e) {
            throw new IOException("cannot create " + c.getName(), e);
        }
    }

    // ---- the JSON text itself

    /** The next value, or null at the end of the text. */
    private Object next() throws IOException {
        skipSpace();
        // The end of the text gives null rather than an error, and the read methods pass it on as
        // a null result.
        if (pos >= text.length()) {
            return null;
        }
        Object v = value();
        // Trailing whitespace and newlines are consumed too, so the next read starts at the
        // following value.
        skipSpace();
        return v;
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private char peek() throws IOException {
        skipSpace();
        if (pos >= text.length()) {
            // EOFException, a subclass of IOException, marks text that ends inside a value.
            throw new EOFException("unexpected end of JSON");
        }
        return text.charAt(pos);
    }

    private void expect(char c) throws IOException {
        if (peek() != c) {
            throw new IOException("'" + c + "' expected at " + pos + " but found '" + text.charAt(pos) + "'");
        }
        pos++;
    }

    private Object value() throws IOException {
        char c = peek();
        switch (c) {
        case '{': {
            pos++;
            EventParams map = new EventParams();
            // Empty objects and lists are handled before the loop, because the loop always reads a
            // member first.
            if (peek() == '}') {
                pos++;
                return map;
            }
            do {
                if (peek() != '"') {
                    throw new IOException("key expected at " + pos);
                }
                String key = string();
                expect(':');
                // A repeated key keeps its last value.
                map.put(key, value());
            } while (comma('}'));
            return map;
        }
        case '[': {
            pos++;
            List list = new ArrayList();
            if (peek() == ']') {
                pos++;
                return list;
            }
            do {
                list.add(value());
            } while (comma(']'));
            return list;
        }
        case '"':
            return string();
        default:
            int start = pos;
            // A bare word (number, true, false, null) runs until a comma, colon, closing bracket,
            // space, tab, CR or LF.
            while (pos < text.length() && ",:]} \t\r\n".indexOf(text.charAt(pos)) < 0) {
                pos++;
            }
            String word = text.substring(start, pos);
            if (word.equals("true")) return Boolean.TRUE;
            if (word.equals("false")) return Boolean.FALSE;
            if (word.equals("null")) return null;
            try {
                // A word with no dot or exponent is an integer: 42 becomes an Integer, while
                // 3000000000 becomes a Long because it changes under the int cast. All other
                // numbers become Doubles.
                if (word.indexOf('.') < 0 && word.indexOf('e') < 0 && word.indexOf('E') < 0) {
                    long l = Long.parseLong(word);
                    return l == (int) l ? (Object) (int) l : (Object) l;
                }
                return Double.valueOf(word);
            } catch (NumberFormatException e) {
                throw new IOException("bad JSON value '" + word + "' at " + start);
            }
        }
    }

    /** After a member: true for a comma, false for the closing bracket. */
    private boolean comma(char close) throws IOException {
        char c = peek();
        // The char is consumed before the check, so the error message points back at it with pos -
        // 1.
        pos++;
        if (c == ',') {
            return true;
        }
        if (c != close) {
            throw new IOException("',' or '" + close + "' expected at " + (pos - 1));
        }
        return false;
    }

    private String string() throws IOException {
        // Skips the opening quote, which the caller has already seen.
        pos++;
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (pos >= text.length()) {
                throw new EOFException("unterminated JSON string");
            }
            char c = text.charAt(pos++);
            if (c == '"') {
                return sb.toString();
            }
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            if (pos >= text.length()) {
                throw new EOFException("unterminated JSON string");
            }
            c = text.charAt(pos++);
            switch (c) {
            case 'n': sb.append('\n'); break;
            case 't': sb.append('\t'); break;
            case 'r': sb.append('\r'); break;
            case 'b': sb.append('\b'); break;
            case 'f': sb.append('\f'); break;
            case 'u':
                if (pos + 4 > text.length()) {
                    throw new EOFException("bad \\u escape");
                }
                // Four hex digits give one UTF-16 char. A surrogate pair arrives as two escapes,
                // and appending both halves rebuilds it.
                sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                pos += 4;
                break;
            // Other escaped chars, such as a quote, backslash or slash, stand for themselves.
            default: sb.append(c);
            }
        }
    }
}
