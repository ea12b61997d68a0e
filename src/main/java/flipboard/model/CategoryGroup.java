package flipboard.model;

import java.util.List;

/** The first-run configuration: the categories to pick from (items = categories) and extra sections. */
public class CategoryGroup {
    public List<Category> categories;
    public List<Category> items;
    public List<Category> extraSections;
}
