// Stand-in for the GL page-flip renderer: it draws nothing. The flip view's own logic (pages,
// current page, drag, flip to next, flip position) lives in flipboard.gui.flip and works without it.
package flipboard.gui.flip;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class DragonAndroidGLESRenderer implements GLSurfaceView.Renderer {
    /** The renderer with a live GL surface, null until one is created. */
    public static volatile DragonAndroidGLESRenderer current;
    /** Textures may have any size (no power-of-two padding). */
    public boolean fullTextureUpload = true;

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        current = this;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }
}
