/*
 * Parses a story's HTML into styled text and trims whitespace from the end.
 */
package flipboard.gui;

import android.content.Context;
import android.text.Html;

import flipboard.json.InternedString;

/**
 * Turns a story's text, which may hold HTML markup and entities, into styled text for a tile.
 */
public final class StoryTextFormatter {
    public StoryTextFormatter(Context context) {
    }

    public CharSequence format(InternedString text) {
        // A null text gives an empty string, not null.
        if (text == null) {
            return "";
        }
        CharSequence s = Html.fromHtml(text.toString().trim());
        int end = s.length();
        // Html.fromHtml can end in line breaks from block tags even after the source was trimmed,
        // so trailing whitespace is cut again: "<p>Hi</p>" ends with breaks that this loop
        // removes.
        while (end > 0 && Character.isWhitespace(s.charAt(end - 1))) {
            end--;
        }
        return s.subSequence(0, end);
    }
}
