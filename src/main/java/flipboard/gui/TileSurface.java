/*
 * Implemented by both the section tiles and the label tile, so TOCPage can drive them through one
 * list.
 */
package flipboard.gui;

import android.view.View;

/**
 * A tile on a TOC page, as edit mode sees it.
 */
public interface TileSurface {
    /** A copy to drag around, or null when it cannot be moved. */
    View copyView();

    /** Whether it can be deleted and moved. */
    boolean isEditable();

    void setState(TileState state, boolean animated);
}
