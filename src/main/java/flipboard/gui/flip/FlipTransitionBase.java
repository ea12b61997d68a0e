/*
 * Puts a GLSurfaceView, with a renderer made here, as the first child, filling the frame;
 * subclasses add their pages above it. The pause and resume calls go straight to the GL view,
 * which stops and restarts its render thread. onDestroy is left for subclasses.
 */
package flipboard.gui.flip;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.widget.FrameLayout;

/**
 * A view whose page flips are drawn in GL. Its activity hands it the lifecycle through
 * FlipboardActivity.setTransition, so the GL view pauses and resumes with the activity.
 */
public abstract class FlipTransitionBase extends FrameLayout {
    protected final DragonAndroidGLESRenderer renderer;
    /** Lies under the pages. */
    protected final GLSurfaceView surfaceView;

    protected FlipTransitionBase(Context context) {
        super(context);
        renderer = new DragonAndroidGLESRenderer();
        surfaceView = new GLSurfaceView(context);
        surfaceView.setRenderer(renderer);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void onResume() {
        surfaceView.onResume();
    }

    public void onPause() {
        surfaceView.onPause();
    }

    public void onDestroy() {
    }
}
