package flipboard.gui;

import flipboard.activities.FlipboardActivity;
import flipboard.json.InternedString;
import flipboard.sync.AppState;

/**
 * Starts a relogin. The container's context must be a FlipboardActivity and the data an InternedString.
 */
final class ReloginRunnable implements Runnable {
    final TileContainer container;
    final Object data;

    ReloginRunnable(TileContainer container, Object data) {
        this.container = container;
        this.data = data;
    }

    @Override
    public final void run() {
        AppState.instance.relogin((FlipboardActivity) this.container.getContext(), (InternedString) this.data);
    }
}
