package flipboard.gui;

import android.view.View;

/**
 * Replaces the current tile with the given tile if that one is still the pending tile.
 */
final class SwapTileRunnable implements Runnable {
    final TileContainer container;
    final TileView tile;
    SwapTileRunnable(TileContainer tileContainer, TileView tileView) {
        this.container = tileContainer;
        this.tile = tileView;
    }

    @Override
    public final void run() {
        // Locks on the page, and swaps only if this tile is still pending. replaceTileView may
        // have replaced it since this was posted.
        synchronized (this.container.page) {
            if (this.container.pendingTile == this.tile) {
                // The old current tile is removed and the pending slot is cleared.
                this.container.pendingTile.setVisibility(View.VISIBLE);
                this.container.removeView(this.container.currentTile);
                this.container.currentTile = this.container.pendingTile;
                this.container.pendingTile = null;
            }
        }
    }
}
