/*
 * Runnable that builds the id "author/" plus the author's name, takes the stored section with that
 * id or else a new one, and opens it in the activity.
 */
package flipboard.activities;

import flipboard.model.FeedItem2;
import flipboard.model.FeedSection;
import flipboard.sync.Section;
import flipboard.sync.SectionStore;

/** Link menu: opens the section of the author's stories ("author/<username>"). */
final class AuthorAction implements Runnable {
    final FeedActivity activity;
    final FeedItem2 item;
    final SectionStore store;

    AuthorAction(FeedActivity activity, FeedItem2 item, FeedSection feedSection, SectionStore store) {
        this.activity = activity;
        this.item = item;
        this.store = store;
    }

    /** The user's own section of the author when kept, else one for this screen. */
    static Section authorSection(FeedItem2 item, SectionStore store) {
        // The username wins over the display name; e.g. a null username with author "writer1"
        // gives "author/writer1".
        String id = "author/" + (item.authorUsername != null ? item.authorUsername : item.author);
        Section section = store.getSection(id);
        // A new section is titled with the author and tagged with the item's service.
        return section != null ? section : new Section(id, String.valueOf(item.author), String.valueOf(item.service), null);
    }

    @Override
    public void run() {
        activity.openSection(authorSection(item, store));
    }
}
