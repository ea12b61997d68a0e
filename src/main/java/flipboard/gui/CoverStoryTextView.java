/*
 * A static text view for the cover story that adds no behaviour to FLStaticTextView.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The text of the cover story over the cover-stories tile.
 */
public class CoverStoryTextView extends FLStaticTextView {
    public CoverStoryTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
