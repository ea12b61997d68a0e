/*
 * Exposes a readable and settable scale factor for drawing.
 */
package flipboard.util;

/**
 * Something drawn at a scale that can be changed, such as a tile in edit mode. TileAnimator
 * drives it.
 */
public interface Scalable {
    float getScale();

    void setScale(float scale);
}
