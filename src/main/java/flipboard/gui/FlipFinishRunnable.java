package flipboard.gui;

import flipboard.gui.toc.TocLayout;

/**
 * Makes the pending tile the current one and lets the TOC view flip from the old tile to it.
 */
final class FlipFinishRunnable implements Runnable {
    final TileContainer container;
    final TileView from;
    final TileView to;

    FlipFinishRunnable(TileContainer tileContainer, TileView currentTile, TileView pendingTile) {
        this.container = tileContainer;
        this.from = currentTile;
        this.to = pendingTile;
    }

    @Override
    public final void run() {
        // Stops the old tile's spinner and moves the references before the flip starts. The page's
        // parent must be a TocLayout.
        from.progressView.setRefreshing(false);
        container.currentTile = to;
        container.pendingTile = null;
        container.page.tocView.flipTile(from, to, (TocLayout) container.page.getParent());
    }
}
