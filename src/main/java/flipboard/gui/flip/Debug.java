/*
 * Captures a view into a FlipPage bitmap and writes bitmaps to JPEG files; one shared instance
 * serves all callers.
 */
package flipboard.gui.flip;

import android.graphics.Bitmap;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Screenshots for bug reports.
 */
public final class Debug {
    public static final Debug screenshots = new Debug();

    /**
     * Returns null for a missing view or one without a size.
     */
    public FlipPage capture(View view) {
        // Bitmap.createBitmap rejects a zero width or height, so such views give null instead.
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
            return null;
        }
        return new FlipPage(view);
    }

    public void release(FlipPage page) {
        page.release();
    }

    /**
     * Writes the bitmap as a JPEG.
     */
    public static void saveImage(Bitmap bitmap, File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            // The stream is closed even when compress throws.
            out.close();
        }
    }
}
