package flipboard.model;

import flipboard.json.FeedItem;

/** A section as the user state keeps it on the server. */
public class SectionSnapshot {
    public FeedItem id;
    public FeedItem service;
    public FeedItem image;
    public FeedItem title;
    public FeedItem displayTitle;
    public boolean pageType;
}
