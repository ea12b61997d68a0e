package flipboard.model;

import java.util.List;

/** A user of the backend, or of a service (userId, service), with the accounts linked to it. */
public class UserInfo {
    public flipboard.json.FeedItem id;
    public flipboard.json.FeedItem userId;
    public flipboard.json.FeedItem service;
    public String username;
    public String realName;
    public String email;
    public String image;
    public List<AccountInfo> myServices;
    public List tocSectionPages;

    public void setTocSectionPages(List pages) {
        this.tocSectionPages = pages;
    }

    @Override
    public String toString() {
        return "UserInfo(" + id + ", " + username + ")";
    }
}
