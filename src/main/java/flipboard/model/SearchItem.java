/*
 * Marks a search result as drawer row type 7, with category fields and a weight; everything else
 * comes from ContentItem.
 */
package flipboard.model;

/** A search result (drawer row type 7): a section that can be opened. */
public class SearchItem extends ContentItem {
    public flipboard.json.InternedString category;
    public flipboard.json.InternedString categoryList;
    public flipboard.json.InternedString categoryTitle;
    public float weight;

    @Override
    public int getType() {
        return 7;
    }
}
