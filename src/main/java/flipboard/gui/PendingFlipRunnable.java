/*
 * Posted with a 500 ms delay by schedulePendingFlip, it calls flipTiles only if EditModeUtil still
 * finds the page flippable when it runs.
 */
package flipboard.gui;

import flipboard.gui.toc.EditModeUtil;

final class PendingFlipRunnable implements Runnable {
    final TileContainer tileContainer;
    PendingFlipRunnable(TileContainer tileContainer) {
        this.tileContainer = tileContainer;
    }
    @Override
    public final void run() {
        if (EditModeUtil.isFlippable(this.tileContainer.page)) {
            this.tileContainer.flipTiles();
        }
    }
}
