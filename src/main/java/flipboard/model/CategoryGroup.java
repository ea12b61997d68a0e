/*
 * Holds two lists of Category that JsonParser fills element by element, using the fields' generic
 * types.
 */
package flipboard.model;

import java.util.List;

/** The first-run configuration: the categories to pick from and extra sections. */
public class CategoryGroup {
    public List<Category> categories;
    public List<Category> extraSections;
}
