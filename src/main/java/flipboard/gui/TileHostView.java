/*
 * Stacks a full-width bar above the given pages view in a vertical layout. The bar wraps its text
 * with 12 dp of padding on every side, and its touches go to a ContainerTouchListener built around
 * this view.
 */
package flipboard.gui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import flipboard.app.R;
import flipboard.util.AnimationUtil;

/**
 * The TOC screen: a bar that opens the content drawer when touched, over the pages of tiles.
 */
public final class TileHostView extends LinearLayout {
    public TileHostView(Context context, View pages) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(getResources().getColor(R.color.screen_background));
        FLStaticTextView bar = new FLStaticTextView(context, null, R.style.tocLabelText);
        bar.setBackgroundColor(getResources().getColor(R.color.tocLabelBackground));
        int pad = AnimationUtil.dpToPx(12, context);
        bar.setPadding(pad, pad, pad, pad);
        bar.setText(R.string.toc_search_bar);
        bar.setOnTouchListener(new ContainerTouchListener(this));
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the pages all the height the bar leaves.
        addView(pages, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }
}
