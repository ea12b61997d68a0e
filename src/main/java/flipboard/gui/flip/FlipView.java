/*
 * Keeps a list of page views, shows only the one at currentViewIndex, and turns drags along the
 * flip axis into flips between neighbours. A press records the hold, a move past the touch slop in
 * the turning direction starts a flip, further moves set its angle, and a release ends it.
 * startFlip fills the two surfaces with snapshots of the current and target pages and marks the
 * first as the flip under way. endFlip empties both and, past half a turn, moves to the target
 * page. flipping holds the one flip under way; its start and end are synchronized on this view.
 */
package flipboard.gui.flip;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import flipboard.sync.AppState;

import java.util.ArrayList;
import java.util.List;

/**
 * A stack of pages that the user flips through one at a time. Only the current page's view is
 * shown. A drag along the flip axis turns the page (angle from the drag), and letting go past half
 * way lands on the next or previous page. The two surfaces hold the snapshots of the page being
 * left and the page being flipped to, for the renderer.
 */
public class FlipView extends FlipTransitionBase {
    /** Whether a refresh may be asked for; the first run turns it off. No flip here asks for one. */
    public boolean allowRefresh = true;
    public final List<GLAnimation> surfaces = new ArrayList<GLAnimation>();
    protected final List<View> pages = new ArrayList<View>();
    protected int currentViewIndex;
    protected int pageCount;
    /**
     * Counts landed flips only; flips that fall back are not counted.
     */
    protected int flipCount;
    /** Pages flip top to bottom instead of sideways (setting "flip_orientation" 1). */
    protected boolean vertical;
    protected int viewWidth;
    protected int viewHeight;
    /** Drag state along the flip axis, relative to the view's centre: where the drag took hold,
     * and how far the finger is from there. 0 and 0 when no drag is under way. */
    protected float dragStart;
    protected float dragOffset;
    /**
     * Raw axis coordinate of the last press, used to measure travel against the touch slop.
     */
    private float downAt;
    private final int touchSlop;
    /**
     * Written only inside the synchronized start and end; volatile so reads outside them see the
     * latest value.
     */
    private volatile GLAnimation flipping;

    public FlipView(Context context) {
        super(context);
        // Read once here, so a changed setting affects only views made after it.
        vertical = AppState.instance.sharedPrefs.getInt("flip_orientation", 0) == 1;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Surface 0 always moves and holds the page being left; surface 1 holds the target page.
        surfaces.add(new GLAnimation(this, renderer, null));
        surfaces.add(new GLAnimation(this, renderer, null));
    }

    /**
     * Adds a page at index, or at the end for -1. The current page stays the same.
     */
    public void addPage(int index, View page) {
        if (index < 0) {
            index = pages.size();
        } else if (index <= currentViewIndex && pageCount > 0) {
            currentViewIndex++;
        }
        pages.add(index, page);
        pageCount = pages.size();
        addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        showCurrentPage();
    }

    public int currentPage() {
        return currentViewIndex;
    }

    public int getFlipPosition() {
        return currentViewIndex;
    }

    /**
     * Called when a flip has landed on a page, and to go straight to a page: that page is shown.
     */
    public void onPageFlipped(int index) {
        // Clamped to the pages there are: index 7 with 5 pages shows page 4, and -1 shows page 0.
        // With no pages the index ends at 0.
        currentViewIndex = Math.max(0, Math.min(index, pageCount - 1));
        showCurrentPage();
    }

    /**
     * Called after a flip to the next page has landed.
     */
    public void onFlipForward(FlipDirection direction) {
    }

    private void showCurrentPage() {
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).setVisibility(i == currentViewIndex ? View.VISIBLE : View.GONE);
        }
    }

    public void flipToNextPage() {
        GLAnimation flip = startFlip(FlipDirection.NEXT, 0, 0);
        if (flip != null) {
            // A flip started in code has no drag, so it is set to a full turn and ended at once,
            // which lands it on the next page. When startFlip refuses, nothing happens.
            flip.angle = (float) Math.PI;
            endFlip(flip);
        }
    }

    /**
     * A snapshot of a page at this view's size, or null before this view has a size.
     */
    protected FlipPage getPage(int index) {
        View page = pages.get(index);
        // FlipPage cannot make a bitmap without a size, so no snapshot is taken before the first
        // size change.
        if (viewWidth == 0 || viewHeight == 0) {
            return null;
        }
        // A page whose size differs from the view's is measured and laid out to the full view
        // first, so its snapshot matches how it will be shown.
        if (page.getWidth() != viewWidth || page.getHeight() != viewHeight) {
            page.measure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
            page.layout(0, 0, viewWidth, viewHeight);
        }
        return new FlipPage(page);
    }

    /**
     * Starts turning the current page towards the next or previous one, with the angle of the
     * given drag. Returns the moving surface, or null when there is no page that way or a flip is
     * already under way.
     */
    protected synchronized GLAnimation startFlip(FlipDirection direction, float start, float offset) {
        int target = currentViewIndex + (direction == FlipDirection.NEXT ? 1 : -1);
        // With 5 pages and page 4 current, NEXT targets page 5 and is refused.
        if (flipping != null || target < 0 || target >= pageCount) {
            return null;
        }
        // A surface gets a new snapshot only when its needsContent flag is set; otherwise it keeps
        // what it holds.
        if (surfaces.get(0).needsContent) {
            surfaces.get(0).setPage(getPage(currentViewIndex));
        }
        if (surfaces.get(1).needsContent) {
            surfaces.get(1).setPage(getPage(target));
        }
        // The moving surface is always surface 0, whichever the direction.
        GLAnimation flip = surfaces.get(0);
        flip.direction = direction;
        flip.target = target;
        flip.angle = dragAngle(direction, start, offset);
        flipping = flip;
        return flip;
    }

    /**
     * The finger stands for the page's edge: it turns all the way over once the finger is as far
     * past the centre as the hold was on the other side.
     */
    private float dragAngle(FlipDirection direction, float start, float offset) {
        // span is twice the hold's distance from the centre, but at least half the view: on a 480
        // px wide view a hold at +180 gives 360, and a hold at +60 gives 240.
        float span = 2 * Math.max(Math.abs(start), (vertical ? viewHeight : viewWidth) / 4f);
        // NEXT turns as the offset goes negative and PREVIOUS as it goes positive; a span of 0
        // gives no turn. With span 360, an offset of -180 for NEXT gives progress 0.5, an angle of
        // pi/2.
        float progress = span <= 0 ? 0 : (direction == FlipDirection.NEXT ? -offset : offset) / span;
        // Progress is clamped to 0..1, so the angle stays between 0 and pi.
        return (float) (Math.PI * Math.max(0, Math.min(progress, 1)));
    }

    /**
     * Ends a flip: past half way it lands on its target page, otherwise the page falls back. Main
     * thread only.
     */
    final synchronized void endFlip(GLAnimation flip) {
        // Ending any flip but the one under way, such as one that was already ended, is ignored,
        // so a flip can never land twice.
        if (flip != flipping) {
            return;
        }
        flipping = null;
        // Landing needs more than half a turn; an angle of exactly pi/2 falls back.
        boolean landed = flip.angle > Math.PI / 2;
        flip.setAutoFlip(false);
        flip.angle = 0;
        // Both surfaces let go of their snapshots whether or not the flip landed.
        for (GLAnimation surface : surfaces) {
            surface.setPage(null);
        }
        if (landed) {
            flipCount++;
            onPageFlipped(flip.target);
            // onFlipForward is called only for landed NEXT flips, after the new page is shown.
            if (flip.direction == FlipDirection.NEXT) {
                onFlipForward(flip.direction);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Intercepting only once a flip is under way lets taps and short drags reach the page's
        // own views.
        return trackDrag(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        trackDrag(event);
        // Always true, so the rest of the gesture keeps coming here even before a flip starts.
        return true;
    }

    /**
     * Returns true while this view has the gesture, that is while a flip is under way.
     */
    private boolean trackDrag(MotionEvent event) {
        float half = (vertical ? viewHeight : viewWidth) / 2f;
        float at = vertical ? event.getY() : event.getX();
        // The position along the axis relative to the centre, clamped to plus or minus half: on a
        // 480 px wide view, x = 400 gives 160 and x = 10 gives -230.
        float pos = Math.max(-half, Math.min(at - half, half));
        GLAnimation flip = flipping;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downAt = at;
                // Unless already set, the hold is put at least a quarter of the view from the centre.
                if (dragStart == 0) {
                    // On a 480 px view, a press at 160 keeps 160, one at 30 moves out to 120, and
                    // one at -30 moves out to -120.
                    dragStart = pos >= 0 ? Math.max(pos, half / 2) : Math.min(pos, -half / 2);
                }
                dragOffset = pos - dragStart;
                if (flip != null) {
                    // The user takes hold of a flip under way.
                    flip.setAutoFlip(false);
                }
                // The press is intercepted only when it grabbed a flip that was already moving.
                return flip != null;
            case MotionEvent.ACTION_MOVE:
                dragOffset = pos - dragStart;
                if (flip == null) {
                    // Like a book: a hold right of the centre turns the page on, left of it back.
                    FlipDirection direction = dragStart > 0 ? FlipDirection.NEXT : FlipDirection.PREVIOUS;
                    // The finger must travel more than the touch slop in the turning direction:
                    // for NEXT it has to move toward smaller x (or y), so a drag the wrong way
                    // never starts a flip.
                    if ((direction == FlipDirection.NEXT ? downAt - at : at - downAt) > touchSlop) {
                        flip = startFlip(direction, dragStart, dragOffset);
                    }
                } else if (!flip.isAutoFlip()) {
                    // An automatic flip keeps its own angle; a manual one follows the drag.
                    flip.angle = dragAngle(flip.direction, dragStart, dragOffset);
                }
                return flip != null;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The drag is reset on release, so the next press sets a fresh hold.
                dragStart = 0;
                dragOffset = 0;
                if (flip != null) {
                    endFlip(flip);
                }
                return flip != null;
            default:
                return flip != null;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Kept for snapshots and the drag maths; they stay 0 until the first size change, and
        // until then getPage gives null.
        viewWidth = w;
        viewHeight = h;
    }

    @Override
    public void onDestroy() {
        // Only the surfaces' snapshots are dropped; the page views and the GL view are not touched
        // here.
        for (GLAnimation surface : surfaces) {
            surface.setPage(null);
        }
    }
}
