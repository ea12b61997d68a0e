/*
 * Shows one section as a tile on a TOC page and brings in a new tile when the section's model
 * changes. Each new TileView is added invisible as the pending tile. It is swapped in directly
 * when there is no current tile or the current one has no image; otherwise flipTiles posts
 * FlipFinishRunnable and, 200 ms later, FlipCleanupRunnable. While attached, the container
 * observes its Section. The edit and drag states scale it and show a delete button on its top-left
 * corner.
 */
package flipboard.gui;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.concurrent.atomic.AtomicBoolean;

import flipboard.activities.TOCActivity;
import flipboard.app.R;
import flipboard.gui.toc.EditModeUtil;
import flipboard.model.FeedItem2;
import flipboard.sync.AppState;
import flipboard.sync.Section;
import flipboard.sync.SectionEvent;
import flipboard.util.Scalable;
import flipboard.util.Log;
import flipboard.util.Observer;
import flipboard.util.Strings;
import flipboard.util.TileAnimator;

/**
 * Holds the current tile of a section and the pending tile that replaces it with a flip.
 */
public class TileContainer extends ViewGroup implements View.OnClickListener, Scalable, Observer, TileSurface {
    protected boolean attached;
    /**
     * The last event seen by dispatchTouchEvent; onClick reads its position because a click
     * carries no coordinates.
     */
    MotionEvent lastEvent;
    protected Section section;
    /**
     * Holds the cover-story item or the section's tocItem, as chosen by initTileModel, and may be
     * null.
     */
    protected FeedItem2 tileModel;
    protected TileView currentTile;
    protected TileView pendingTile;
    protected ImageView deleteButton;
    private TileState state = TileState.normal;
    /**
     * Handed to the first TileView only, because replaceTileView resets it to -1 after creating a
     * tile.
     */
    private int index = -1;
    final TOCPage page;

    /**
     * @return The current scale of this TileContainer.
     */
    @Override
    public final float getScale() {
        return this.scale;
    }

    private float scale = 1.0f;

    /**
     * Causes an invalidate() that's limited to the bounds of this TileContainer and also takes scale into account.
     *
     * @param scale The scale factor which modifies the bbox used for the invalidate().
     */
    @Override
    public final void setScale(float scale) {
        this.scale = scale;
        // While dragging, invalidation is skipped unless the page asks for it.
        if (this.state != TileState.dragging || this.page.invalidateWhileDragging) {
            View p = (View) getParent();
            if (p != null) {
                int w = getWidth(), h = getHeight();
                int x = this.getLeft()+w/2, y = getTop()+h/2;
                // The dirty rectangle is the scaled size around the centre, widened left and up by
                // the button's size. Example: 200x100 at (0,0) with scale 1.1 gives a 220x110 area
                // and the rectangle (-10-bw, -5-bh, 210, 105).
                int xInflate = (int)(w*this.scale + 0.5d), yInflate = (int)(h*this.scale + 0.5d);
                p.invalidate(x-xInflate/2-deleteButton.getWidth(), y-yInflate/2-deleteButton.getHeight(), x+xInflate/2, y+yInflate/2);
            }
        }
    }

    protected boolean canFlip() {
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
    	if (scale != 1.0F) {
            // Scales about the centre; a ViewGroup gets onDraw only because the constructor calls
            // setWillNotDraw(false).
            canvas.scale(scale, scale, this.getWidth()/2, this.getHeight()/2);
    	}

        super.onDraw(canvas);
    }

    /**
     * Set by onTileAttached and cleared by flipTiles; compareAndSet lets only one caller win each
     * change.
     */
    private AtomicBoolean pendingFlip = new AtomicBoolean();

    public String toString() {
        // Needs a non-null section.
        return Strings.format("TileContainer[%s: state=%s, scale=%s, pendingFlip=%s]", this.section.title, this.state, this.scale, this.pendingFlip.get());
    }

    @Override
    public final View copyView() {
        // The private constructor gives the current tile's index to the copy's first tile, so a
        // current tile must exist.
        return new TileContainer(this.page, this.section, this.currentTile.index);
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public final void setState(TileState state, boolean animated) {
        // Repeating the current state does nothing, so no animation restarts.
        if (this.state != state) {
            this.state = state;
            int duration = animated ? 350 : 0;
            // Editing and dragging raise the button above the tiles and scale to their page
            // constants; any other state scales back to 1 and hides the button.
            switch (state) {
                case editing:
                    deleteButton.setVisibility(View.VISIBLE);
                    deleteButton.bringToFront();
                    new TileAnimator(this, TOCPage.editScale, duration);
                    break;
                case dragging:
                    deleteButton.setVisibility(View.VISIBLE);
                    deleteButton.bringToFront();
                    new TileAnimator(this, TOCPage.dragScale, duration);
                    break;
                default:
                    new TileAnimator(this, 1f, duration);
                    deleteButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    public TileContainer(TOCPage tocPage, Section tocItem) {
        this(tocPage, tocItem, -1);
    }

    /**
     * initTileModel runs before replaceTileView. With no current tile, replaceTileView swaps the
     * new tile in synchronously, so currentTile is set by the time its progress view is read.
     */
    private TileContainer(TOCPage tocPage, Section tocItem, int index) {
        super(tocPage.context);
        this.page = tocPage;

        // The delete button sits partly outside the bounds, and scaling draws past them, so
        // clipping would cut both off.
        this.setClipChildren(false);

        this.index = index;
        this.section = tocItem;
        if (isEditable()) {
            setOnLongClickListener(page.longClickListener);
        }

        if (isEditable()) {
            deleteButton = new ImageView(tocPage.context);
            deleteButton.setImageResource(R.drawable.tile_delete_button);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(deleteButton.getDrawable().getIntrinsicWidth(), deleteButton.getDrawable().getIntrinsicHeight());
            deleteButton.setLayoutParams(layoutParams);
            deleteButton.setOnClickListener(new DeleteButtonListener(this));
            deleteButton.setVisibility(INVISIBLE);
            this.addView(deleteButton);
        }

        setOnClickListener(this);

        setWillNotDraw(false);

        initTileModel();

        replaceTileView();
        currentTile.progressView.setRefreshing(tocItem.refreshing.get());
    }

    private void initTileModel() {
        AppState appState = AppState.instance;
        // A cover-stories section shows AppState's cover story item when one exists; otherwise it
        // shows the section's tocItem, which can be null.
        if (this.section.isCoverStories() && appState.getCoverStoryItem() != null) {
            tileModel = appState.getCoverStoryItem();
        } 
        else {
            tileModel = this.section.tocItem;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        lastEvent = ev;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onClick(View v) {
        if (this.page.tocView != null && lastEvent != null) {
            if (this.page.tocView.isEditing()) {
                int x = (int) lastEvent.getX();
                int y = (int) lastEvent.getY();
                // While editing, a tap inside the button-sized square at the origin deletes: with
                // a 40x40 button, (30,10) deletes and (50,10) ends editing.
                if (this.deleteButton != null && x < this.deleteButton.getWidth() && y < this.deleteButton.getHeight()) {
                    this.deleteButton.performClick();
                }
                else {
                    this.page.tocView.endEditing();
                }
            }
            else if (!AppState.instance.isBusy()) {
                // The page's context must be a TOCActivity for the section to open.
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                ((TOCActivity) this.page.context).openTile(this.section);
            }
        }
        else {
            Log.main.warning("null tocView=%s, lastME=%s in TileContainer: would have been fatal", page.tocView == null, lastEvent == null);
        }
    }

    @Override
    protected void onMeasure(int wms, int hms) {
        if (currentTile != null) {
            this.currentTile.measure(wms, hms);
        }
        if (pendingTile != null) {
            pendingTile.measure(wms, hms);
        }

        if (deleteButton != null) {
            Drawable d = deleteButton.getDrawable();
            int w = d.getIntrinsicWidth();
            int h = d.getIntrinsicHeight();
            // Measured exactly at its drawable's size, whatever the parent allows.
            deleteButton.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }

        int wf = MeasureSpec.getSize(wms);
        int hf = MeasureSpec.getSize(hms);
        // The spec sizes are taken as they are, whatever the mode, so AT_MOST 300 gives 300.
        setMeasuredDimension(wf, hf);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (currentTile != null) {
            currentTile.layout(0, 0, r-l, b-t);
        }
        if (pendingTile != null) {
            pendingTile.layout(0, 0, r-l, b-t);
        }
        if (deleteButton != null) {
            Drawable d = deleteButton.getDrawable();
            int w = d.getIntrinsicWidth();
            int h = d.getIntrinsicHeight();
            int x = -w/2;
            int y = -h/2;
            // Centred on the top-left corner: a 40x40 drawable gets the bounds (-20,-20,20,20),
            // half of it outside.
            deleteButton.layout(x, y, x+w, y+h);

            int pad = getResources().getDimensionPixelSize(R.dimen.deleteButtonTouchPadding);
            // Posted so that the hit rect is read after this layout pass; each layout replaces the
            // touch delegate.
            post(new TouchAreaExpander(this, pad));
        }
    }

    public void handleEvent(Section section, SectionEvent sectionEvent, Object obj) {
        // NEW_TOC_ITEM and RELOGIN are posted through AppState; IN_PROGRESS needs a Boolean and
        // applies at once; other events are ignored.
        switch (sectionEvent) {
            case NEW_TOC_ITEM:
                AppState.instance.post(new RefreshTileRunnable(this));
                break;
            case RELOGIN:
                AppState.instance.post(new ReloginRunnable(this, obj));
                break;
            case IN_PROGRESS:
                currentTile.progressView.setRefreshing(((Boolean) obj).booleanValue());
                break;
        }
    }

    @Override
    public void onEvent(Object sender, Object event, Object arg) {
        handleEvent((Section) sender, (SectionEvent) event, arg);
    }

    /**
     * Rereads the model. A null model rebinds the current tile, a different object (compared by
     * identity) brings in a new pending tile, and the same object changes nothing.
     */
    final void refreshTileModel() {
        FeedItem2 previous = tileModel;
        initTileModel();
        if (tileModel == null) {
            currentTile.bindContent();
        } else if (previous != tileModel) {
            replaceTileView();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The observer is dropped on detach, so on reattach it is added once and the model is
        // refreshed.
        if (this.section != null && !this.section.hasObserver(this)) {
            this.section.addObserver(this);
            refreshTileModel();
            currentTile.progressView.setRefreshing(this.section.refreshing.get());
        }
        attached = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        if (this.section != null && this.section.hasObserver(this)) {
            this.section.removeObserver(this);
        }
    }
    
    public final void onTileAttached(TileView tileView) {
        if (tileView == pendingTile) {
            // With no current tile, or no image in it, the new tile is swapped in without a flip.
            // The first tile is swapped in at once, so the container always has a current tile.
            if (currentTile == null) {
                new SwapTileRunnable(this, tileView).run();
            }
            else if (currentTile.imageView.image == null) {
                AppState.instance.post(new SwapTileRunnable(this, tileView));
            } 
            else if (pendingFlip.compareAndSet(false, true) && EditModeUtil.isFlippable(page)) {
                if (!page.tocView.isEditing()) {
                    flipTiles();
                }
            }
        }
    }

    /**
     * Re-arms a deferred flip: when the flag is set and editing is over, PendingFlipRunnable runs
     * after 500 ms.
     */
    final void schedulePendingFlip() {
        boolean pendingFlipLocal = this.pendingFlip.get();
        if (pendingFlipLocal && !this.page.tocView.isEditing()) {
            TOCPage.log.debug("Calling processPendingTileFlip, pendingFlip: %s, page %s editmode %s", pendingFlipLocal, this.page.pageIndex, EditModeUtil.isFlippable(page));
            AppState.instance.postDelayed(500L, new PendingFlipRunnable(this));
        }
    }

    final void flipTiles() {
        // Clearing the flag lets only one caller post the flip; when there is no pending tile, the
        // flag is still cleared but nothing is posted.
        if (pendingFlip.compareAndSet(true, false)) {
            // Captured now, because FlipFinishRunnable changes currentTile and pendingTile before
            // the cleanup runs 200 ms later.
            final TileView cTile = currentTile;
            final TileView pTile = pendingTile;
            if (pTile != null) {
                AppState.instance.post(new FlipFinishRunnable(this, cTile, pTile));
                AppState.instance.postDelayed(200L, new FlipCleanupRunnable(this, pTile, cTile));
            }
        }
    }

    protected TileView createTileView() {
        return section.isCoverStories() ? new CoverStoryTileView(this.page, this) : new TileView(this.page, this, this.index);
    }

    private void replaceTileView() {
        TileView tileView = createTileView();
        if (this.pendingTile != null) {
            removeView(pendingTile);
        }
        index = -1;
        tileView.setVisibility(INVISIBLE);
        addView(tileView);
        pendingTile = tileView;
        if (currentTile == null) {
            onTileAttached(tileView);
        }
    }

    public final View getDeleteButton() {
        return deleteButton;
    }
}
