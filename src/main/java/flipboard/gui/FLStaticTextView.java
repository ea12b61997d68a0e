/*
 * Text view with helpers for the typeface and for a size in raw pixels. The three-argument
 * constructor passes its int as the default style resource, with no default style attribute.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A text view for fixed labels; the third constructor argument is a style resource applied to it.
 */
public class FLStaticTextView extends TextView {
    public FLStaticTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLStaticTextView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, 0, style);
    }

    public void setFont(Typeface font) {
        setTypeface(font);
    }

    public void setTextSizePx(float px) {
        // COMPLEX_UNIT_PX sets exact pixels, which are not scaled by density or the user's font
        // scale.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
    }
}
