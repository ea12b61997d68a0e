package flipboard.gui;

/**
 * Where a tapped link was shown (a link span in an item's text). FeedActivity.openLink hands it on
 * to the actions of the link menu.
 */
public interface LinkSource {
}
