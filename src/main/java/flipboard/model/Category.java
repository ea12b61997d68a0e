/*
 * A plain JSON-filled record whose equality and hash use only id, so categories with equal ids
 * count as duplicates in sets even when their titles or images differ.
 */
package flipboard.model;

/** A category offered on the first run; equal by id. */
public class Category {
    public String id;
    public String title;
    public String icon;
    public String maskImage;
    public String activeImage;
    public String defaultImage;
    public boolean defaultSelected;

    @Override
    public boolean equals(Object o) {
        // Two categories without an id are equal to each other.
        return o instanceof Category && (id == null ? ((Category) o).id == null : id.equals(((Category) o).id));
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return "Category(" + id + ")";
    }
}
