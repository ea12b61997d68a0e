package flipboard.model;

/** A search result (drawer row type 7): a section that can be opened. */
public class SearchItem extends FeedItem {
    public flipboard.json.FeedItem sectionId;
    public flipboard.json.FeedItem text;
    public flipboard.json.FeedItem imageUrl;
    public flipboard.json.FeedItem category;
    public flipboard.json.FeedItem categoryList;
    public flipboard.json.FeedItem categoryTitle;
    public float weight;

    @Override
    public int getType() {
        return 7;
    }

    @Override
    public String getTitle() {
        return title != null ? title.toString() : text == null ? null : text.toString();
    }

    @Override
    public String getSubtitle() {
        return title != null && text != null ? text.toString() : null;
    }
}
