package flipboard.model;

import java.util.List;

import flipboard.json.FeedItem;

/** The muted authors of one service account. */
public class AccountState {
    public FeedItem service;
    public List<FeedItem> muted;
}
