/*
 * Splits an input stream into newline-terminated lines and turns each line into an object.
 * readObject fills a growing byte buffer, feeds each complete line to a shared JsonParser through
 * appendBytes, then calls the subclass's parseObject. It returns null once the stream ends with no
 * bytes left over. closeAsync hands closing to a background StreamCloser.
 */
package flipboard.sync;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import flipboard.json.EventParams;
import flipboard.json.JsonParser;

abstract class ObjectLineStream extends FilterInputStream {
    JsonParser buffer;
    /**
     * Unread bytes live in data[start, end); the buffer starts at 8 KB and doubles whenever one
     * line fills it.
     */
    byte[] data = new byte[8192];
    /** start and end offsets within data. */
    int start, end;
    protected EventParams root;
    protected boolean flushAtEof;
    protected boolean strict;
    int totalBytes;

    ObjectLineStream(InputStream inputStream) {
        this(inputStream, false, false);
    }

    ObjectLineStream(InputStream inputStream, boolean strict, boolean flushAtEof) {
        super(inputStream);
        this.strict = strict;
        this.flushAtEof = flushAtEof;
    }

    /**
     * The first line creates the parser over the given range; every later line is appended to that
     * same parser.
     */
    private void appendBytes(byte[] data, int start, int length) throws EOFException {
        if (buffer == null) {
            buffer = new JsonParser(data, start, length);
        } else {
            buffer.append(data, start, length);
        }
    }

    public final void closeAsync() {
        // close the stream on a background thread.
        AppState.instance.runInBackground(new StreamCloser(this));
    }

    public final Object readObject() throws IOException {
        byte[] buf = data;
        try {
            while (true) {
                for (int i = start; i < end; i++) {
                    if (buf[i] == '\n') {
                        // Example: start=10 and a newline at i=12 make a two-byte line, which is
                        // skipped by moving start to 13 without parsing.
                        if (i - start == 2) { // skip two-byte lines.
                            start = i + 1;
                            continue;
                        }
                        appendBytes(buf, start, i - start);
                        Object r = parseObject();
                        start = i + 1;
                        return r;
                    }
                }
                // Compacts before reading: with start=100 and end=8192, the 8092 unread bytes move
                // to the front, which frees room for the next read.
                if (start > 0) {
                    if (end > start) System.arraycopy(buf, start, buf, 0, end - start);
                    end -= start;
                    start = 0;
                } else if (end == buf.length) {
                    // grow buffer for next read.
                    byte b2[] = new byte[buf.length * 2];
                    // Reached only when start is 0 and the buffer is full, that is, when one line
                    // is longer than the buffer: 8192 bytes become 16384.
                    System.arraycopy(buf, 0, b2, 0, end);
                    buf = b2;
                    data = buf;
                }
                int n = in.read(buf, end, buf.length - end);
                if (n <= 0) {
                    break;
                }
                end += n;
                totalBytes += n;
            }
            // Bytes left after the input ends form an unterminated last line. With strict false
            // this throws; with strict true the line is parsed and returned, and the next call
            // finds the stream exhausted.
            if (start < end) {
                if (!strict) {
                    throw new IOException("Unexpected EOF while " + (end - start) + " bytes to spare");
                }
                if (flushAtEof) {
                    byte[] data = new byte[end - start];
                    System.arraycopy(buf, start, data, 0, data.length);
                    appendBytes(data, 0, data.length);
                    root = buffer.parse();
                }
                // the last line was not terminated by \n.
                appendBytes(buf, start, end - start);
                start = end;
                return parseObject();
            } else {
                ApiService.log.info("total bytes received: %,d", totalBytes);
            }

            return null;
        } catch (IllegalStateException e) {
            // An IllegalStateException raised while reading or parsing reaches callers as an
            // IOException.
            throw new IOException("canceled zip stream error", e);
        }
    }

    /**
     * called after we have read one complete line from the input stream.
     */
    protected abstract Object parseObject() throws IOException;
}
