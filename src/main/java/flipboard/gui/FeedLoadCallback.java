/*
 * Receives a service page's first feed load, possibly off the main thread. Each result or error is
 * stored in a volatile field, then the callback posts itself to the main thread. There, run shows
 * the error when no response came; otherwise show clears the message, sets any title, appends the
 * items and gives the page the section and page key so it can load the rest.
 */
package flipboard.gui;

import android.widget.TextView;

import flipboard.app.R;
import flipboard.model.FeedSection;
import flipboard.model.SectionResponse;
import flipboard.sync.AppState;
import flipboard.sync.FlapListener;

/**
 * Fills a newly pushed service page with the first page of its feed and turns on paging for the
 * rest; an error is shown on the page.
 */
class FeedLoadCallback implements FlapListener, Runnable {
    final ContentDrawerView page;
    final FeedSection section;
    private volatile SectionResponse response;
    private volatile String error;

    FeedLoadCallback(ContentDrawerView parent, ContentDrawerView page, FeedSection section) {
        this.page = page;
        this.section = section;
    }

    @Override
    public final void onResult(SectionResponse r) {
        response = r;
        AppState.instance.post(this);
    }

    @Override
    public final void onObject(Object o) {
        onResult((SectionResponse) o);
    }

    @Override
    public final void onError(String message) {
        error = message;
        AppState.instance.post(this);
    }

    @Override
    public void run() {
        SectionResponse r = response;
        // No response means only onError ran, so its stored message is shown on the page.
        if (r == null) {
            new MessageCallback(page, error, false).run();
        } else {
            show(r);
        }
    }

    /** Shows the feed's first page on the new page. */
    void show(SectionResponse r) {
        new MessageCallback(page, null, false).run();
        if (r.title != null) {
            ((TextView) page.findViewById(R.id.titleText)).setText(r.title.toString());
        }
        page.adapter.addItems(r.items);
        // The page key marks where the next part of the feed begins.
        page.setFeedSource(section, r.pageKey);
    }
}
