/*
 * A plain data holder for a link found in an item's text, with the fields needed to open it as an
 * item.
 */
package flipboard.model;

/** A link inside an item's text, which can be opened as an item of its own. */
public class Link {
    public String sectionId;
    public String type;
    public flipboard.json.InternedString text;
    public flipboard.json.InternedString author;
    public flipboard.json.InternedString service;
    public flipboard.json.InternedString sourceName;
    public flipboard.json.InternedString url;
    public flipboard.json.InternedString image;
}
