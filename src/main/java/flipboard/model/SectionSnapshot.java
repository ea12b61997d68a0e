/*
 * Holds the stored fields of one section, as written into UserState.Data.sections.
 */
package flipboard.model;

import flipboard.json.InternedString;

/** A section as the user state keeps it on the server. */
public class SectionSnapshot {
    public InternedString id;
    public InternedString service;
    public InternedString image;
    public InternedString title;
    public InternedString displayTitle;
    public boolean pageType;
}
