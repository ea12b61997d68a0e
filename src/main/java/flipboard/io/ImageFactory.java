package flipboard.io;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes the cached file of a ready LoadRequest into a CachedImage.
 */
public final class ImageFactory {
    public static final ImageFactory instance = new ImageFactory();

    /**
     * The image takes over the caller's hold on the request. Returns null, with the request
     * released, when the file is not an image.
     */
    public final CachedImage create(LoadRequest req) {
        Bitmap bitmap = BitmapFactory.decodeFile(req.file.getPath());
        if (bitmap == null) {
            req.release();
            return null;
        }
        return new CachedImage(req, bitmap);
    }
}
