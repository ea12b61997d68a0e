/*
 * A plain TextView subclass whose two constructors only pass through; the second lets layouts
 * inflate it with their attributes.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view for an item's texts (titles, counters); also used in layouts.
 */
public class ItemTextView extends TextView {
    public ItemTextView(Context context) {
        super(context);
    }

    public ItemTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
