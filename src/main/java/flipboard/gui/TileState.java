/*
 * Passed through TOCPage.setTileState to every tile on the page.
 */
package flipboard.gui;

/**
 * The states of a tile on a TOC page: shown, in edit mode, or being dragged to a new place.
 */
public enum TileState {
    normal,
    editing,
    dragging
}
