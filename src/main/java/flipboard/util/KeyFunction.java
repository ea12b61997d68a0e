/*
 * Turns an item into the text it is joined under.
 */
package flipboard.util;

/** Gives the text an item is joined under (Strings.join). */
public interface KeyFunction {
    String toKey(Object item);
}
