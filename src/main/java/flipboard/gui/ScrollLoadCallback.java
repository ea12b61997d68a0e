/*
 * Handles the next page of a feed once it has loaded. run clears the adapter's loading state
 * before the base callback runs. show appends the loaded items and keeps the response's page key
 * on the page for the next load.
 */
package flipboard.gui;

import flipboard.model.SectionResponse;

/**
 * Appends the next page of a service page's feed and keeps the key of the page after it.
 */
final class ScrollLoadCallback extends FeedLoadCallback {
    final ContentDrawerAdapter adapter;

    ScrollLoadCallback(ContentDrawerView page, ContentDrawerAdapter adapter, flipboard.json.InternedString key) {
        super(page, page, page.section);
        this.adapter = adapter;
    }

    @Override
    public final void run() {
        adapter.stopLoading();
        super.run();
    }

    @Override
    final void show(SectionResponse r) {
        adapter.addItems(r.items);
        page.pendingFeed = r.pageKey;
    }
}
