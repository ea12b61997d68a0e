/*
 * Runnable that takes the author section from AuthorAction.authorSection, passes it to the store's
 * addSection and opens the section that call returns.
 */
package flipboard.activities;

import flipboard.model.FeedItem2;
import flipboard.model.FeedSection;
import flipboard.sync.SectionStore;

/**
 * Link menu in cover stories: adds the author's section to the user's sections, so the author's
 * stories come with the others, and opens it.
 */
final class CoverStoriesAction implements Runnable {
    final FeedActivity activity;
    final FeedItem2 item;
    final SectionStore store;

    CoverStoriesAction(FeedActivity activity, FeedItem2 item, FeedSection feedSection, SectionStore store) {
        this.activity = activity;
        this.item = item;
        this.store = store;
    }

    @Override
    public void run() {
        // An already kept section is passed as found; a new one is passed as built.
        activity.openSection(store.addSection(AuthorAction.authorSection(item, store), true));
    }
}
