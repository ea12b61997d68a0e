package flipboard.model;

/** A link inside an item's text, which can be opened as an item of its own. */
public class Link {
    public String sectionId;
    public String type;
    public flipboard.json.FeedItem text;
    public flipboard.json.FeedItem author;
    public flipboard.json.FeedItem service;
    public flipboard.json.FeedItem sourceName;
    public flipboard.json.FeedItem url;
    public flipboard.json.FeedItem image;
}
