/*
 * A frame holding one TocLabelView. It takes part in TOC editing as a tile surface that can't be
 * edited or copied, since copyView returns null, but it still scales with the edit state.
 */
package flipboard.gui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import flipboard.util.AnimationUtil;

public final class TocPageItemView extends FrameLayout implements TileSurface {
    private float scale = 1.0f;
    TileState state = TileState.normal;
    TocLabelView label;
    final TOCPage page;

    public TocPageItemView(TOCPage page, Context context) {
        super(context);
        this.page = page;
        label = new TocLabelView(page, context);

        addView(label);
    }

    @Override
    public final View copyView() {
        return null;
    }

    @Override
    public final boolean isEditable() {
        return false;
    }

    @Override
    public final void setState(TileState state, boolean animated) {
        if (this.state != null) {
            this.state = state;
            // Editing scales to editScale and every other state scales back to 1, over 350 ms when
            // animated; scale keeps the target so the next animation starts from it.
            switch (state) {
                case editing:
                    AnimationUtil.animateScale(this, this.scale, TOCPage.editScale, animated ? 350 : 0);
                    this.scale = TOCPage.editScale;
                    break;
                default:
                    AnimationUtil.animateScale(this, this.scale, 1f, animated ? 350 : 0);
                    this.scale = 1f;
            }
        }
    }
}
