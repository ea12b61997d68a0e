/*
 * FIT is the only mode an image view can be given.
 */
package flipboard.gui;

/**
 * How a DownloadImageView fits its image into its bounds.
 */
public enum ScaleMode {
    FIT
}
