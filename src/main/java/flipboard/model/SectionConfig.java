/*
 * Names a section, its title, service and image, as plain strings.
 */
package flipboard.model;

/** A section as a configuration file names it. */
public class SectionConfig {
    public String sectionId;
    public String title;
    public String service;
    public String image;
}
