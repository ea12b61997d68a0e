/*
 * Wraps strings in shared, pooled tokens. of looks up or creates the single token for a text in a
 * static concurrent pool, and every derived token (substring, subSequence) goes back through of,
 * so equal texts stay one instance. The token answers length, charAt, indexOf and equality exactly
 * as its String does.
 */
package flipboard.json;

import java.util.concurrent.ConcurrentHashMap;

/**
 * An interned string token: ids, service names, URLs and texts read from JSON. Equal texts give the
 * same instance; a token also equals a String of the same text.
 */
public final class InternedString implements CharSequence {
    /**
     * Grows for the life of the process, since entries are only ever added.
     */
    private static final ConcurrentHashMap<String, InternedString> pool = new ConcurrentHashMap<String, InternedString>();
    private final String value;

    private InternedString(String value) {
        this.value = value;
    }

    /** Returns the token for this text, or null for null. */
    public static InternedString of(String value) {
        if (value == null) {
            return null;
        }
        InternedString token = pool.get(value);
        if (token == null) {
            // putIfAbsent settles a race: when another thread added the text first, its token is
            // kept and the fresh one is dropped, so every caller shares one instance.
            InternedString old = pool.putIfAbsent(value, token = new InternedString(value));
            if (old != null) {
                token = old;
            }
        }
        return token;
    }

    public static InternedString valueOf(String value) {
        return of(value);
    }

    public static InternedString fromUsername(String username) {
        return of(username);
    }

    /** The service part of a section id such as "twitter/list/1" or "auth/twitter/..". */
    public static String extractService(String sectionId) {
        if (sectionId == null) {
            return null;
        }
        String[] parts = sectionId.split("/");
        // A leading "auth" segment is skipped, then everything from a colon on is cut.
        // "auth/twitter/x" gives "twitter", and "flipboard:foo/bar" gives "flipboard". A colon at
        // position 0 is kept, because the test is > 0.
        String service = parts.length > 1 && parts[0].equals("auth") ? parts[1] : parts[0];
        return service.indexOf(':') > 0 ? service.substring(0, service.indexOf(':')) : service;
    }

    public int indexOf(String s) {
        return value.indexOf(s);
    }

    public int indexOf(char c, int from) {
        return value.indexOf(c, from);
    }

    public InternedString substring(int start, int end) {
        return of(value.substring(start, end));
    }

    public float toFloat() {
        // Surrounding whitespace is trimmed; non-numeric text throws NumberFormatException.
        return Float.parseFloat(value.trim());
    }

    @Override
    public int length() {
        return value.length();
    }

    @Override
    public char charAt(int index) {
        return value.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return substring(start, end);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof InternedString) {
            return value.equals(((InternedString) o).value);
        }
        return o instanceof String && value.equals(o);
    }

    /**
     * Uses the same hash as the plain String, in line with equals accepting a String of the same
     * text.
     */
    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
