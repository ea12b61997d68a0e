/*
 * Adds category ids and a token description to a FeedItem row, reports row type 3 and shows the
 * description as its subtitle.
 */
package flipboard.model;

/** A content-guide category (drawer row type 3); its sections are its children. */
public class CategoryItem extends FeedItem {
    public String categoryId;
    public String parentId;
    public flipboard.json.InternedString description;

    @Override
    public int getType() {
        return 3;
    }

    @Override
    public String getSubtitle() {
        // With no description there is no subtitle.
        return description == null ? null : description.toString();
    }
}
