/*
 * A FlipView whose pages are TOCPages built from a list of sections, with the edit and drag state
 * kept here and pushed to every page. setSections rebuilds all the pages. Edit mode, drags and
 * page flips each end by calling schedulePendingFlips, since they change what
 * EditModeUtil.isFlippable answers. Touch handling records the position of each event, so that
 * startDrag, called on a long press, knows where the finger was; moves are then routed to the
 * dragged tile until it is let go.
 */
package flipboard.gui.toc;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import flipboard.gui.TOCPage;
import flipboard.gui.TileState;
import flipboard.gui.TileSurface;
import flipboard.gui.TileView;
import flipboard.gui.flip.FlipView;

/**
 * The table of contents: the user's sections as pages of tiles that flip like the other flip
 * views. It runs edit mode (tiles shrink and show their delete buttons), the moving of a tile
 * after a long press, and the flip of a tile to its new content.
 */
public class TocLayout extends FlipView {
    private final List<TOCPage> tocPages = new ArrayList<TOCPage>();
    private boolean editing;
    private View dragged;
    private float lastX, lastY, dragX, dragY;

    public TocLayout(Context context) {
        super(context);
    }

    /** Makes one page per TOCPage.TILES sections (at least one page), keeping the page shown. */
    public void setSections(List sections) {
        // Saved before the reset so that the same index is reported again once the new pages
        // exist.
        int current = currentViewIndex;
        dragged = null;
        for (TOCPage page : tocPages) {
            removeView(page);
        }
        tocPages.clear();
        pages.clear();
        pageCount = 0;
        currentViewIndex = 0;
        int i = 0;
        // A do-while, so an empty list still makes one empty page: subList(0, 0) gives no
        // sections, i stays 0, and the loop ends.
        do {
            List part = sections.subList(i, Math.min(i + TOCPage.TILES, sections.size()));
            i += part.size();
            // The last argument counts the sections still to come after this page; the index is
            // the page's position, 0 for the first.
            TOCPage page = new TOCPage(getContext(), this, tocPages.size(), part, sections.size() - i);
            tocPages.add(page);
            addPage(-1, page);
            if (editing) {
                page.setTileState(TileState.editing, false);
            }
        } while (i < sections.size());
        onPageFlipped(current);
    }

    public TOCPage currentTocPage() {
        // After a rebuild with fewer pages, the saved index can be past the end; this returns null
        // in that case.
        return currentViewIndex < tocPages.size() ? tocPages.get(currentViewIndex) : null;
    }

    @Override
    public void onPageFlipped(int index) {
        super.onPageFlipped(index);
        schedulePendingFlips();
    }

    /** Tile flips that waited for the shown page, the end of edit mode or the screen run now. */
    public void schedulePendingFlips() {
        TOCPage page = currentTocPage();
        if (page != null) {
            page.schedulePendingFlips();
        }
    }

    public boolean isEditing() {
        return editing;
    }

    public void beginEditing() {
        if (!editing) {
            editing = true;
            for (TOCPage page : tocPages) {
                page.setTileState(TileState.editing, true);
            }
        }
    }

    public void endEditing() {
        if (editing) {
            // A drag in progress is put back without a drop before the tiles leave edit mode.
            if (dragged != null) {
                endDrag(null);
            }
            editing = false;
            for (TOCPage page : tocPages) {
                page.setTileState(TileState.normal, true);
            }
            // Flips held back while editing may now run.
            schedulePendingFlips();
        }
    }

    /** Turns the old tile away and the new one in, about a horizontal axis. */
    public void flipTile(TileView from, TileView to, TocLayout layout) {
        // The camera stands back in proportion to the TOC, so the turn looks the same at any size.
        float distance = 8f * getHeight();
        // At a height of 1000 px, the camera stands 8000 px away.
        from.setCameraDistance(distance);
        to.setCameraDistance(distance);
        from.animate().rotationX(90f).setDuration(200).start();
        to.setRotationX(-90f);
        // The new tile waits out the 200 ms the old one takes to turn edge-on, so it starts
        // turning in just as the old one disappears; the whole swap takes 400 ms.
        to.animate().rotationX(0f).setStartDelay(200).setDuration(200).start();
    }

    /** A long-pressed tile follows the finger until it is let go over another tile. */
    public void startDrag(View tile) {
        beginEditing();
        dragged = tile;
        // This is the press point from the last intercepted event; moves shift the tile by the
        // finger's offset from it. For example, pressed at (100, 200) and now at (130, 180) gives
        // a translation of (30, -20).
        dragX = lastX;
        dragY = lastY;
        ((TileSurface) tile).setState(TileState.dragging, true);
        // Draws the tile above the other children of its parent while it moves.
        tile.bringToFront();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Recorded for every event so that startDrag can take the press position.
        lastX = event.getX();
        lastY = event.getY();
        if (dragged != null) {
            // The drag takes the moves; a tile let go where it was pressed keeps its place.
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                return true;
            }
            endDrag(null);
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragged != null) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    dragged.setTranslationX(event.getX() - dragX);
                    dragged.setTranslationY(event.getY() - dragY);
                    return true;
                case MotionEvent.ACTION_UP:
                    // Only a lift drops the tile where it lands; a cancel puts it back.
                    endDrag(event);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    endDrag(null);
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    /** Puts the dragged tile back in the grid; let go over another tile, it moves there. */
    private void endDrag(MotionEvent drop) {
        View tile = dragged;
        // Cleared first so that further touch events no longer go to the drag.
        dragged = null;
        tile.setTranslationX(0f);
        tile.setTranslationY(0f);
        ((TileSurface) tile).setState(TileState.editing, true);
        if (drop != null && currentTocPage() != null) {
            // The drop point is in this layout's coordinates.
            currentTocPage().dropTile(tile, drop.getX(), drop.getY());
        }
    }
}
