/*
 * Extends FeedItem with guide-entry fields and reports row type 8. Title and subtitle depend on
 * whether title is set.
 */
package flipboard.model;

/**
 * A content-guide entry (drawer row type 8): type "feed" opens the section sectionId, type
 * "folder" opens the page pageKey of its service.
 */
public class ContentItem extends FeedItem {
    public String type;
    public flipboard.json.InternedString pageKey;
    public flipboard.json.InternedString text;
    public flipboard.json.InternedString sectionId;
    public flipboard.json.InternedString imageUrl;
    public boolean pageType;

    @Override
    public int getType() {
        return 8;
    }

    @Override
    public String getTitle() {
        // With a title, text moves to the subtitle. Without one, text becomes the title and there
        // is no subtitle.
        return title != null ? title.toString() : text == null ? null : text.toString();
    }

    @Override
    public String getSubtitle() {
        return title != null && text != null ? text.toString() : null;
    }
}
