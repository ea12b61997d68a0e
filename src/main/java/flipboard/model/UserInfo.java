/*
 * Holds a user's identity fields, the linked service accounts in myServices and the user's TOC
 * section pages.
 */
package flipboard.model;

import java.util.List;

/** A user of the backend, or of a service (userId, service), with the accounts linked to it. */
public class UserInfo {
    public flipboard.json.InternedString id;
    public flipboard.json.InternedString userId;
    public flipboard.json.InternedString service;
    public String username;
    public String realName;
    public String email;
    public String image;
    public List<AccountInfo> myServices;
    /**
     * A raw list; setTocSectionPages stores the given list itself, not a copy.
     */
    public List tocSectionPages;

    public void setTocSectionPages(List pages) {
        this.tocSectionPages = pages;
    }

    @Override
    public String toString() {
        // Only the id and username are printed.
        return "UserInfo(" + id + ", " + username + ")";
    }
}
