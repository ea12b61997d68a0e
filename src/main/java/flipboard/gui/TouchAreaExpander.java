/*
 * Run after layout, it grows the delete button's hit rectangle by padding on each side and routes
 * touches there to the button through the container's TouchDelegate.
 */
package flipboard.gui;

import android.graphics.Rect;
import android.view.TouchDelegate;

final class TouchAreaExpander implements Runnable {
    final TileContainer container;
    final int padding;

    TouchAreaExpander(TileContainer container, int padding) {
        this.container = container;
        this.padding = padding;
    }

    @Override
    public final void run() {
        Rect rect = new Rect();
        this.container.deleteButton.getHitRect(rect);
        // A hit rect of (-20,-20,20,20) with padding 10 becomes (-30,-30,30,30).
        rect.right += padding;
        rect.left -= padding;
        rect.top -= padding;
        rect.bottom += padding;
        TouchDelegate delegate = new TouchDelegate(rect, this.container.deleteButton);
        this.container.setTouchDelegate(delegate);
    }
}
