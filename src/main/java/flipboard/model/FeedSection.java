package flipboard.model;

/**
 * A service the app reads from (services.json), also shown as drawer row type 5. id is its key in
 * the services map.
 */
public class FeedSection extends FeedItem {
    public String name;
    public String displayName;
    public flipboard.json.FeedItem serviceId;
    public flipboard.json.FeedItem key;
    public flipboard.json.FeedItem label;
    public flipboard.json.FeedItem description;
    public String imageUrl;
    public flipboard.json.FeedItem option1;
    public flipboard.json.FeedItem option2;
    public flipboard.json.FeedItem sourceInfo;
    public flipboard.json.FeedItem usernameKey;
    public flipboard.json.FeedItem loginPath;
    public flipboard.json.FeedItem loginService;
    public boolean followable;
    /** A read-later service (items saved for later go to it). */
    public boolean readLater;

    @Override
    public int getType() {
        return 5;
    }

    @Override
    public String getTitle() {
        return getDisplayName();
    }

    public String getDisplayName() {
        return displayName != null ? displayName : name != null ? name : id == null ? null : id.toString();
    }

    public boolean isFollowable() {
        return followable;
    }
}
