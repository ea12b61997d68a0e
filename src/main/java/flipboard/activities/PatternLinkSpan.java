/*
 * A clickable span over one substring matched in an item's text; onClick dispatches on the
 * substring's first character.
 */
package flipboard.activities;

import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

import flipboard.gui.LinkSource;
import flipboard.json.InternedString;
import flipboard.model.Link;
import flipboard.sync.Section;

/**
 * A link found in an item's text (Items.linkPattern): a web address opens in the browser, an
 * @name offers the link menu of that author, a #tag opens the section of stories about it.
 */
final class PatternLinkSpan extends ClickableSpan implements LinkSource {
    final FeedActivity activity;
    final String match;

    PatternLinkSpan(FeedActivity activity, String match) {
        this.activity = activity;
        this.match = match;
    }

    @Override
    public void onClick(View widget) {
        // The names and tags belong to the service of the item shown.
        InternedString service = activity.currentSection.getNewestItem().service;
        // The first character is dropped for names and tags: "#android" gives "android" and so the
        // section id "search/android".
        String name = match.substring(1);
        if (match.startsWith("@")) {
            Link link = new Link();
            // The link text keeps the @ and the author drops it; openLink gets this span as the
            // link's source.
            link.text = InternedString.of(match);
            link.author = InternedString.of(name);
            link.service = service;
            activity.openLink(link, this);
        } else if (match.startsWith("#")) {
            activity.openSection(new Section("search/" + name, match, String.valueOf(service), null));
        } else {
            // Anything that starts with neither @ nor # is parsed as a URI and handed to whatever
            // app can view it.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(match)));
        }
    }
}
