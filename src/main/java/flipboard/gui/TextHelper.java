/*
 * Static text helpers; the class cannot be created. formatText turns a label into a String and
 * keeps null as null.
 */
package flipboard.gui;

import android.content.Context;

/** Texts of the services shown in menus and messages. */
public final class TextHelper {
    private TextHelper() {
    }

    /** The text of a service's label (such as its save verb), or null when it has none. */
    public static String formatText(Context context, CharSequence text) {
        return text == null ? null : text.toString();
    }
}
