/*
 * Base item model that the feed and drawer models extend; getType gives the row type that
 * subclasses override, and the title and children are read through plain getters.
 */
package flipboard.model;

import java.util.List;

/**
 * Base of the item models: the article (FeedItem2) and the content-drawer rows (CategoryItem 3,
 * TwitterItem 4, FeedSection 5, SearchItem 7, ContentItem 8). A row with children (even none)
 * opens a page of them.
 */
public class FeedItem {
    public flipboard.json.InternedString id;
    public flipboard.json.InternedString service;
    public flipboard.json.InternedString title;
    public flipboard.json.InternedString authorUsername;
    public flipboard.json.InternedString authorUserId;
    public flipboard.json.InternedString sourceUrl;
    /**
     * Null and an empty list are different values here, and code that checks for children has to
     * keep them apart.
     */
    public List<FeedItem> children;

    /** The row type (0 for an article). */
    public int getType() {
        return 0;
    }

    public String getTitle() {
        // A missing title comes back as null, not as the text "null".
        return title == null ? null : title.toString();
    }

    public String getSubtitle() {
        return null;
    }

    public List getChildren() {
        return children;
    }

    @Override
    public String toString() {
        // Built by string concatenation, so a missing id or title prints as null.
        return getClass().getSimpleName() + "(" + id + ", " + title + ")";
    }
}
