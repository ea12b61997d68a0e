/*
 * Holds the content-guide categories together with a free-form meta map.
 */
package flipboard.model;

import java.util.List;

import flipboard.json.EventParams;

/** sections.json: the content-guide categories, and metadata kept in the database. */
public class SectionsResponse {
    public List<CategoryItem> items;
    public EventParams meta;
}
