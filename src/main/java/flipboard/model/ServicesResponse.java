/*
 * Holds two lists of FeedSection: every known service, and the items the menu shows.
 */
package flipboard.model;

import java.util.List;

/** services.json: the services the app knows, and those its menu lists. */
public class ServicesResponse {
    public List<FeedSection> services;
    public List<FeedSection> items;
}
