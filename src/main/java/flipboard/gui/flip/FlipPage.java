/*
 * Draws the view into a fresh ARGB_8888 bitmap of the same size when built. release recycles the
 * bitmap and clears the field, so a second call does nothing.
 */
package flipboard.gui.flip;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * A snapshot of one page, drawn from its view at the view's current size.
 */
public final class FlipPage {
    public Bitmap bitmap;

    /**
     * The view must have a size.
     */
    FlipPage(View view) {
        bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
    }

    public void release() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
