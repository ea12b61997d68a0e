/*
 * Wraps a Bitmap and, through release, gives back the LoadRequest it was decoded from, so the
 * registry can forget that request.
 */
package flipboard.io;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * A decoded image holding its LoadRequest until release.
 */
public final class CachedImage {
    private LoadRequest request;
    private Bitmap bitmap;

    CachedImage(LoadRequest request, Bitmap bitmap) {
        this.request = request;
        this.bitmap = bitmap;
    }

    public final int getWidth() {
        return bitmap.getWidth();
    }

    public final int getHeight() {
        return bitmap.getHeight();
    }

    public final Bitmap getBitmap() {
        return bitmap;
    }

    /** Width over height. */
    public final float getAspectRatio() {
        return (float) bitmap.getWidth() / bitmap.getHeight();
    }

    /**
     * Returns the part in r, scaled by scale, as a new image that replaces this one: this image
     * is released.
     */
    public final CachedImage crop(Rect r, float scale) {
        Bitmap part = Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
        if (scale != 1.0f) {
            // Sides never drop below 1 pixel: a 100×50 crop at 0.5 becomes 50×25, and at 0.001 it
            // becomes 1×1.
            part = Bitmap.createScaledBitmap(part, Math.max(1, Math.round(r.width() * scale)), Math.max(1, Math.round(r.height() * scale)), true);
        }
        release();
        // Holds no request, so releasing it only drops the bitmap.
        return new CachedImage(null, part);
    }

    public final void release() {
        if (request != null) {
            request.release();
            request = null;
        }
        // After release, the size getters fail, since they read the now-null bitmap.
        bitmap = null;
    }
}
