/*
 * A progress bar subclass with only the layout-inflation constructor and no added behaviour.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The spinner a drawer page shows while it loads.
 */
public class FLBusyView extends ProgressBar {
    public FLBusyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
