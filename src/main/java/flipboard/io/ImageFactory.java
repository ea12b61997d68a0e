/*
 * Turns a request whose file has been fetched into a CachedImage, or drops the request when the
 * file does not decode.
 */
package flipboard.io;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the cached file of a ready LoadRequest into a CachedImage.
 */
public final class ImageFactory {
    public static final ImageFactory instance = new ImageFactory();

    /**
     * The image takes over the caller's hold on the request. Returns null, with the request
     * released, when the file cannot be read as an image.
     */
    public final CachedImage create(LoadRequest req) {
        Bitmap bitmap = null;
        try {
            InputStream in = new FileInputStream(req.file);
            try {
                // decodeStream returns null for data it cannot decode, which the null check below
                // treats like a read error.
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            LoaderRegistry.log.warning("can't read image %s: %s", req.key, e);
        }
        if (bitmap == null) {
            // The caller's hold ends here, so it must not release the request again.
            req.release();
            return null;
        }
        return new CachedImage(req, bitmap);
    }
}
