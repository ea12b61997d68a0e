/*
 * Builds one TOC page from its sections: a TileContainer for each section in order, then a
 * TocPageItemView showing how many sections follow. It lays them out in a 2 by 3 grid with 8 dp
 * gaps. State changes and pending flips are passed to every tile. A long press asks the TOC layout
 * to start dragging the tile, unless the app is busy. A drop finds the editable tile under the
 * point and moves the section in the store's list from the dragged tile's index to that tile's
 * index.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import flipboard.gui.toc.TocLayout;
import flipboard.io.Analytics;
import flipboard.sync.AppState;
import flipboard.sync.Section;
import flipboard.sync.SectionStore;
import flipboard.util.AnimationUtil;
import flipboard.util.Log;

/**
 * One page of the table of contents: a grid of section tiles followed by the label tile, which
 * counts the sections on the pages after this one. A long press on a tile starts moving it.
 */
public final class TOCPage extends ViewGroup implements View.OnLongClickListener {
    public static final int COLUMNS = 2;
    public static final int ROWS = 3;
    /** Sections per page: the last cell is the label. */
    public static final int TILES = COLUMNS * ROWS - 1;
    static final float editScale = 0.9f;
    static final float dragScale = 1.1f;
    static final Log log = Log.get("toc");
    static final Tracker tracker = new Tracker();

    final Context context;
    final TocLayout tocView;
    final View.OnLongClickListener longClickListener = this;
    /** Whether a dragged tile redraws the page as its scale changes. */
    boolean invalidateWhileDragging = true;
    final int pageIndex;
    final Typeface font = Typeface.DEFAULT_BOLD;
    final float labelTextSize;
    /** The tiles in grid order, the label last. */
    private final List<TileSurface> tiles = new ArrayList<TileSurface>();

    /** Usage reports of the TOC. */
    static final class Tracker {
        void onRemoveRequested(Section section) {
            // Reports the removal request with the section's id under the key sectionIdentifier.
            Analytics.track("TOC RemoveSection", "sectionIdentifier", section.sectionId);
        }
    }

    /**
     * sections are this page's sections, more the number of sections on the pages after it.
     */
    public TOCPage(Context context, TocLayout tocView, int pageIndex, List sections, int more) {
        super(context);
        this.context = context;
        this.tocView = tocView;
        this.pageIndex = pageIndex;
        labelTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, context.getResources().getDisplayMetrics());
        // Tiles grow and their delete buttons hang over their corners.
        setClipChildren(false);
        // Each section in the list gets a tile in order; the grid has cells for TILES of them plus
        // the label.
        for (Object section : sections) {
            TileContainer tile = new TileContainer(this, (Section) section);
            tiles.add(tile);
            addView(tile);
        }
        TocPageItemView pageItem = new TocPageItemView(this, context);
        // The label tile is added after the sections, so it takes the cell after the last section.
        pageItem.label.setCount(more);
        tiles.add(pageItem);
        addView(pageItem);
    }

    public void setTileState(TileState state, boolean animated) {
        for (TileSurface tile : tiles) {
            tile.setState(state, animated);
        }
    }

    /** The page is on screen and can flip its tiles: the flips that waited for it run. */
    public void schedulePendingFlips() {
        for (TileSurface tile : tiles) {
            if (tile instanceof TileContainer) {
                ((TileContainer) tile).schedulePendingFlip();
            }
        }
    }

    /**
     * A tile dragged to (x, y) takes the place of the tile there, which moves along with the
     * others; the store keeps the new order.
     */
    public void dropTile(View dragged, float x, float y) {
        for (TileSurface tile : tiles) {
            View v = (View) tile;
            // The dragged tile and tiles that are not editable are skipped. A point in a gap or
            // outside every tile leaves the order unchanged.
            if (v != dragged && tile.isEditable() && x >= v.getLeft() && x < v.getRight() && y >= v.getTop() && y < v.getBottom()) {
                SectionStore store = AppState.instance.getSectionStore();
                int from = store.sections.indexOf(((TileContainer) dragged).section);
                int to = store.sections.indexOf(((TileContainer) v).section);
                // A section missing from the store's list gives -1, and then the order is left
                // alone.
                if (from >= 0 && to >= 0) {
                    store.moveSection(from, to);
                }
                // Returns after the first hit, so a drop makes at most one move.
                return;
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Leaving the long press unhandled while the app is busy means no drag begins.
        if (AppState.instance.isBusy()) {
            return false;
        }
        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        tocView.startDrag(v);
        return true;
    }

    @Override
    protected void onMeasure(int wms, int hms) {
        int w = MeasureSpec.getSize(wms);
        int h = MeasureSpec.getSize(hms);
        int gap = AnimationUtil.dpToPx(8, context);
        // Each column gets the width left after COLUMNS + 1 gaps, split evenly: a 480 px page with
        // 16 px gaps gives (480 - 48) / 2 = 216 px.
        int cw = MeasureSpec.makeMeasureSpec(Math.max(0, (w - gap * (COLUMNS + 1)) / COLUMNS), MeasureSpec.EXACTLY);
        // Rows are sized the same way: an 800 px page with 16 px gaps gives (800 - 64) / 3 = 245
        // px, and the remainder goes unused.
        int ch = MeasureSpec.makeMeasureSpec(Math.max(0, (h - gap * (ROWS + 1)) / ROWS), MeasureSpec.EXACTLY);
        for (TileSurface tile : tiles) {
            ((View) tile).measure(cw, ch);
        }
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int gap = AnimationUtil.dpToPx(8, context);
        // Computed the same way as in onMeasure, so the cells match the sizes the tiles were
        // measured to.
        int cw = (r - l - gap * (COLUMNS + 1)) / COLUMNS;
        int ch = (b - t - gap * (ROWS + 1)) / ROWS;
        for (int i = 0; i < tiles.size(); i++) {
            // Tile i goes to column i % COLUMNS and row i / COLUMNS. With 216 by 245 cells and 16
            // px gaps, tile 3 lands in column 1, row 1, with its corner at (248, 277).
            int x = gap + (i % COLUMNS) * (cw + gap);
            int y = gap + (i / COLUMNS) * (ch + gap);
            ((View) tiles.get(i)).layout(x, y, x + cw, y + ch);
        }
    }
}
