/*
 * Keeps the section screen's flip view and its activity in step. After every flip, and after the
 * whole page list is replaced, the activity learns which page is shown; after a forward flip it
 * also learns the page count.
 */
package flipboard.activities;

import android.view.View;

import java.util.List;

import flipboard.gui.flip.FlipView;
import flipboard.gui.flip.FlipDirection;

/**
 * The pages of SectionActivity in the flip view. It tells the activity which page is shown and
 * when the user flipped on.
 */
final class SectionFlipView extends FlipView {
    final SectionActivity activity;

    SectionFlipView(SectionActivity activity) {
        super(activity);
        this.activity = activity;
    }

    /** Puts these pages in place of the old ones, staying on the same page where it still exists. */
    void setPages(List<View> views) {
        // Saved first, because the reset below sets currentViewIndex to 0.
        int current = currentViewIndex;
        for (View page : pages) {
            removeView(page);
        }
        pages.clear();
        pageCount = 0;
        currentViewIndex = 0;
        for (View page : views) {
            addPage(-1, page);
        }
        // Goes back to the saved position, and through the override below the activity is told the
        // page actually shown.
        onPageFlipped(current);
    }

    @Override
    public void onPageFlipped(int index) {
        super.onPageFlipped(index);
        // Reports currentViewIndex as super left it, not the requested index.
        activity.onPageShown(currentViewIndex);
    }

    @Override
    public void onFlipForward(FlipDirection direction) {
        super.onFlipForward(direction);
        // Runs after super so the activity gets the position and count the flip left.
        activity.onFlipForward(currentViewIndex, pageCount);
    }
}
