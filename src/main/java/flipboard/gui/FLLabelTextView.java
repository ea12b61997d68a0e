/*
 * Text view held to a single line. The one-argument constructor delegates to the two-argument one
 * with no attributes.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A one-line text label (screen titles, section headers).
 */
public class FLLabelTextView extends TextView {
    public FLLabelTextView(Context context) {
        this(context, null);
    }

    public FLLabelTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
    }
}
