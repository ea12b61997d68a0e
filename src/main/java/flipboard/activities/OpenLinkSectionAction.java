/*
 * Opens the section a link points to. It uses the store's Section when one exists, so that
 * section's items and state are reused.
 */
package flipboard.activities;

import flipboard.gui.LinkSource;
import flipboard.model.Link;
import flipboard.sync.Section;

/** Link menu: opens the section the link names (the user's own one when kept). */
final class OpenLinkSectionAction implements Runnable {
    final FeedActivity activity;
    final Link link;

    OpenLinkSectionAction(FeedActivity activity, LinkSource source, Link link) {
        this.activity = activity;
        this.link = link;
    }

    @Override
    public void run() {
        Section section = activity.appManager.getSectionStore().getSection(link.sectionId);
        if (section == null) {
            // When the store has no such section, a transient one is built from the link: its id,
            // its text as the title, its service, and no image. A null text or service stays null.
            section = new Section(link.sectionId, link.text == null ? null : link.text.toString(), link.service == null ? null : link.service.toString(), null);
        }
        activity.openSection(section);
    }
}
