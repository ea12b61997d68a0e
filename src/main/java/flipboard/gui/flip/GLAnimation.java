/*
 * Holds the state of one flip surface: the page snapshot, the flip direction and target, and an
 * angle that advance turns until it reaches PI. setPage owns the snapshot and releases the one it
 * replaces. prepare lazily creates the direct buffers the GL side draws from, with fixed texture
 * coordinates that split the snapshot into top and bottom halves. When the flip is over, running
 * this object as a Runnable hands it back to its FlipView through endFlip.
 */
package flipboard.gui.flip;

import android.view.View;

import flipboard.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * One page surface of a flip: the page snapshot it shows, and the flip it takes part in (direction,
 * target page, angle from 0 = flat to PI = turned over). The renderer draws it through prepare and
 * draw; here prepare only sets up the buffers.
 * As a Runnable it ends its flip on the main thread.
 */
public class GLAnimation implements Runnable {
    protected static final Log log = Log.get("flip");

    protected final View view;
    protected final DragonAndroidGLESRenderer renderer;
    protected FlipPage page;
    /** True while no snapshot is set. */
    public boolean needsContent;

    /**
     * Volatile, so a turn written on one thread is seen by another thread that reads it.
     */
    public volatile float angle;
    public FlipDirection direction;
    int target;
    private volatile boolean autoFlip;

    protected int[] textureIds = new int[1];
    protected int textureWidth;
    protected int textureHeight;
    protected float halfWidth;
    protected float halfHeight;
    protected float offsetX;
    protected float offsetY;
    protected float[] topVertices;
    protected float[] bottomVertices;
    protected FloatBuffer topVertexBuffer;
    protected FloatBuffer bottomVertexBuffer;
    protected FloatBuffer topTexCoordBuffer;
    protected FloatBuffer bottomTexCoordBuffer;

    public GLAnimation(View view, DragonAndroidGLESRenderer renderer, FlipPage page) {
        this.view = view;
        this.renderer = renderer;
        setPage(page);
    }

    /**
     * Frees the snapshot it replaces.
     */
    public void setPage(FlipPage page) {
        // Passing the current page again keeps it; only a different page frees the old one.
        if (this.page != null && this.page != page) {
            this.page.release();
        }
        this.page = page;
        needsContent = page == null;
    }

    /**
     * An automatic flip moves on its own until the user takes hold of the page.
     */
    public void setAutoFlip(boolean autoFlip) {
        this.autoFlip = autoFlip;
    }

    public boolean isAutoFlip() {
        return autoFlip;
    }

    /**
     * Turns the page further; true once it is all the way over.
     */
    public boolean advance(float step) {
        // Clamped at PI: from 3.0, a step of 0.5 gives PI rather than 3.5, and the call returns
        // true.
        angle = (float) Math.min(angle + step, Math.PI);
        return angle >= Math.PI;
    }

    @Override
    public void run() {
        ((FlipView) view).endFlip(this);
    }

    /**
     * Direct buffers for the two half quads: 4 vertices of 3 floats, 4 texture points of 2 floats.
     */
    protected void allocateBuffers() {
        // All four buffers are created together, so checking one of them is enough to build them
        // only once.
        if (topVertexBuffer == null) {
            topVertexBuffer = floats(12);
            bottomVertexBuffer = floats(12);
            topTexCoordBuffer = floats(8);
            bottomTexCoordBuffer = floats(8);
            // The top half samples t from 0 to 0.5 and the bottom half from 0.5 to 1, so each quad
            // shows its own half of the snapshot.
            topTexCoordBuffer.put(new float[] {1, 0, 0, 0, 1, 0.5f, 0, 0.5f}).position(0);
            bottomTexCoordBuffer.put(new float[] {1, 0.5f, 0, 0.5f, 1, 1, 0, 1}).position(0);
        }
    }

    private static FloatBuffer floats(int n) {
        // Four bytes per float, in native order so GL reads the values as they were written.
        return ByteBuffer.allocateDirect(n * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    public void prepare(GL10 gl) {
        allocateBuffers();
    }

    public void draw(GL10 gl) {
    }

    public void releaseTextures(GL10 gl) {
    }

    public boolean isReady() {
        return page != null;
    }
}
