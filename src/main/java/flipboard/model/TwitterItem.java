/*
 * Models a social list or search as drawer row type 4; its text is used as the title when present.
 */
package flipboard.model;

/** A list or search of a social service, shown as drawer row type 4 and opened as a section. */
public class TwitterItem extends FeedItem {
    public flipboard.json.InternedString text;
    public flipboard.json.InternedString imageUrl;

    @Override
    public int getType() {
        return 4;
    }

    @Override
    public String getTitle() {
        // Text wins over the inherited title; with text null, FeedItem's title is used, which may
        // also be null.
        return text == null ? super.getTitle() : text.toString();
    }
}
