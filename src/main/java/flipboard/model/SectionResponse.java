/*
 * Holds one page of a content-guide feed: a title, its rows and the key of the next page.
 */
package flipboard.model;

import java.util.List;

/** One page of a content-guide feed: its rows and the key of the next page (null at the end). */
public class SectionResponse {
    public flipboard.json.InternedString title;
    public List<FeedItem> items;
    public flipboard.json.InternedString pageKey;
}
