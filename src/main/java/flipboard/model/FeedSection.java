/*
 * Describes a service entry read from services.json that also serves as drawer row type 5; its
 * title is whichever display name is available.
 */
package flipboard.model;

/**
 * A service the app reads from (services.json), also shown as drawer row type 5. id is its key in
 * the services map.
 */
public class FeedSection extends FeedItem {
    public String name;
    public String displayName;
    public flipboard.json.InternedString serviceId;
    public flipboard.json.InternedString key;
    public flipboard.json.InternedString label;
    public flipboard.json.InternedString description;
    public String imageUrl;
    public flipboard.json.InternedString option1;
    public flipboard.json.InternedString option2;
    public flipboard.json.InternedString sourceInfo;
    public flipboard.json.InternedString usernameKey;
    public flipboard.json.InternedString loginPath;
    public flipboard.json.InternedString loginService;
    public boolean followable;
    /** A read-later service (items saved for later go to it). */
    public boolean readLater;

    @Override
    public int getType() {
        // Fixed row type, so the drawer treats every service as a type-5 row.
        return 5;
    }

    @Override
    public String getTitle() {
        return getDisplayName();
    }

    public String getDisplayName() {
        // The first non-null value is used: displayName, then name, then the id's text. A row with
        // only id "rss" shows "rss"; with all three null, the result is null.
        return displayName != null ? displayName : name != null ? name : id == null ? null : id.toString();
    }

    public boolean isFollowable() {
        return followable;
    }
}
