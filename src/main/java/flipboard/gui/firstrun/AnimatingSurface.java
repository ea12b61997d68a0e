/*
 * Shows a looping animation on a GL surface, with one texture per frame resource. prepare uploads
 * each frame that has no texture yet, builds the top and bottom half-quads, and only then sets
 * ready. draw picks a frame from the wall clock, so frames cycle without any stored state.
 * releaseTextures deletes every texture and zeroes its id, so the next prepare uploads them again.
 */
package flipboard.gui.firstrun;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLUtils;

import flipboard.gui.flip.GLAnimation;

import javax.microedition.khronos.opengles.GL10;

/**
 * Surface for an animation, painted with individual frames from the res directory.
 */
public final class AnimatingSurface extends GLAnimation {
	/**
	 * Indexed in step with textureIds: frame i's resource is uploaded into textureIds[i].
	 */
	private int[] frameResIds;
	/** Time to display each frame (in ms). */
	private int frameDuration;
	/**
	 * draw uses (now % cycleDuration) / frameDuration as a texture index, so the index stays below
	 * the frame count only when cycleDuration is at most frame count times frameDuration.
	 */
	private int cycleDuration;

	@Override
	public final void prepare(GL10 gl) {
		allocateBuffers();
		for (int i = 0; i < frameResIds.length; i++) {
			// A zero id marks a frame not yet uploaded, so a repeated prepare skips frames that
			// already have textures.
			if (textureIds[i] == 0) {
				Bitmap bmp = ((BitmapDrawable) view.getContext().getResources().getDrawable(frameResIds[i])).getBitmap();
				if (!renderer.fullTextureUpload) {
					if (textureHeight == 0 || textureWidth == 0) {
						// Returning here leaves ready false and the vertices unbuilt, so a later
						// prepare can retry once the texture size is known.
						return; // no texture size yet
					}
					if(textureIds[i] == 0) {
						gl.glGenTextures(1, textureIds, i);
						gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[i]);
						gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
						// Allocates an empty texture of textureWidth by textureHeight;
						// texSubImage2D then copies the bitmap into its lower-left corner.
						gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, textureWidth,
								textureHeight, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
					}
					GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, bmp);
				} else {
					if (textureIds[i] == 0) {
						gl.glGenTextures(1, textureIds, i);
						gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[i]);
						GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
					}
				}
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
				// GL keeps its own copy of the pixels after upload, so the decoded bitmap is no
				// longer needed.
				bmp.recycle();
			}
		}

		// The top half spans y from 0 to halfHeight and the bottom half from -halfHeight to 0,
		// each as a four-vertex triangle strip.
		topVertices = new float[] {
			halfWidth, halfHeight, 0.0f,
			-halfWidth, halfHeight, 0.0f,
			halfWidth, 0.0f, 0.0f,
			-halfWidth, 0.0f, 0.0f
		};


		topVertexBuffer.put(topVertices);
		topVertexBuffer.position(0);

		bottomVertices = new float[] {
			halfWidth, 0.0f, 0.0f,
			-halfWidth, 0.0f, 0.0f,
			halfWidth, -halfHeight, 0.0f,
			-halfWidth, -halfHeight, 0.0f
		};

		bottomVertexBuffer.put(bottomVertices);
		bottomVertexBuffer.position(0);

		ready = true;
	}

	boolean ready;

	protected AnimatingSurface() {
		super(null, null, null);
	}

	@Override
	public final void releaseTextures(GL10 gl) {
		for (int i = 0; i < textureIds.length; i++) {
			if (textureIds[i] != 0) {
				gl.glDeleteTextures(1, textureIds, i);
				textureIds[i] = 0;
			}
		}
	}

	@Override
	public final void draw(GL10 gl) {
		if (topVertices == null) {
			log.error("AnimatingSurface got told to draw before it was ready");
			return;
		}
		gl.glPushMatrix();

		// Converts radians to degrees (57.29578 is about 180/π); an angle of π gives no rotation.
		gl.glRotatef((float)(angle - Math.PI) * 57.29578f, 1.0f, 0.0f, 0.0f);
		gl.glTranslatef(offsetX, offsetY, 0.0f); // move to position on page
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

		gl.glEnable(GL10.GL_TEXTURE_2D);

		// With 4 frames of 100 ms and a 400 ms cycle, a clock reading ending in 1234 gives 234 /
		// 100 = frame 2.
		int frame = (int)(System.currentTimeMillis() % cycleDuration) / frameDuration;
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[frame]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);

		// point to our vertex buffer
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		gl.glFrontFace(GL10.GL_CCW);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, topVertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, topTexCoordBuffer);
		// 12 floats / 3 = 4 vertices, which the strip draws as two triangles.
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, topVertices.length / 3);

		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, bottomVertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, bottomTexCoordBuffer);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, bottomVertices.length / 3);

		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		gl.glPopMatrix();
	}

	@Override
	public final boolean isReady() {
		return this.ready;
	}
}
