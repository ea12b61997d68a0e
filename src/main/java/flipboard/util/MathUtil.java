/*
 * Null-safe equality, float clamping and zlib compression of a byte array.
 */
package flipboard.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

/** Number and byte helpers. */
public final class MathUtil {

    private MathUtil() {
    }

    public static boolean equal(Object a, Object b) {
        return ObjectUtil.equal(a, b);
    }

    public static float clamp(float v, float min, float max) {
        // Returns min for values below it and max for values above it, so clamp(5, 0, 1) gives 1.
        return v < min ? min : v > max ? max : v;
    }

    /** zlib (RFC 1950) compression, as sent with "Content-Encoding: deflate". */
    public static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        // The starting capacity is only a size hint, because the stream grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 64);
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            // deflate returns how many bytes it wrote into buf, and the loop repeats until all
            // compressed output has been drained.
            out.write(buf, 0, deflater.deflate(buf));
        }
        // Releases the deflater's native memory once the output is complete.
        deflater.end();
        return out.toByteArray();
    }
}
