package flipboard.model;

/** A search result (drawer row type 7): a section that can be opened. */
public class SearchItem extends ContentItem {
    public flipboard.json.FeedItem category;
    public flipboard.json.FeedItem categoryList;
    public flipboard.json.FeedItem categoryTitle;
    public float weight;

    @Override
    public int getType() {
        return 7;
    }
}
