package flipboard.gui;

import android.view.View;

/**
 * Shows the new tile and removes the old one after a flip.
 */
final class FlipCleanupRunnable implements Runnable {
    final TileContainer container;
    final TileView newTile;
    final TileView oldTile;
    FlipCleanupRunnable(TileContainer tileContainer, TileView pendingTile, TileView currentTile) {
        this.container = tileContainer;
        this.newTile = pendingTile;
        this.oldTile = currentTile;
    }

    @Override
    public final void run() {
        newTile.setVisibility(View.VISIBLE);
        container.removeView(oldTile);
    }
}
