/*
 * FlipView picks one from the side of the centre a drag began on.
 */
package flipboard.gui.flip;

/**
 * Which way a page flip goes: on to the next page or back to the previous one.
 */
public enum FlipDirection {
    NEXT,
    PREVIOUS
}
