/*
 * Posted through AppState on a NEW_TOC_ITEM event, it reruns the container's refreshTileModel.
 */
package flipboard.gui;

final class RefreshTileRunnable implements Runnable {
    final TileContainer tileContainer;
    RefreshTileRunnable(TileContainer tileContainer) {
        this.tileContainer = tileContainer;
    }

    @Override
    public final void run() {
        this.tileContainer.refreshTileModel();
    }
}
