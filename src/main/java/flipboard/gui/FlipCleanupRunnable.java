package flipboard.gui;

import android.view.View;

/**
 * Shows the new tile and removes the old one after a flip.
 */
final class FlipCleanupRunnable implements Runnable {
    final TileContainer container;
    final TileView from;
    final TileView to;
    /**
     * Here from holds the tile that was pending and becomes visible. to is the old current tile,
     * which is removed.
     */
    FlipCleanupRunnable(TileContainer tileContainer, TileView pendingTile, TileView currentTile) {
        this.container = tileContainer;
        this.from = pendingTile;
        this.to = currentTile;
    }

    @Override
    public final void run() {
        from.setVisibility(View.VISIBLE);
        container.removeView(to);
    }
}
