package flipboard.gui;

import flipboard.model.SectionResponse;
import flipboard.sync.AppState;
import flipboard.sync.FlapListener;

/**
 * Appends the next page of a service page's feed and keeps the key of the page after it.
 */
final class ScrollLoadCallback implements FlapListener, Runnable {
    final ContentDrawerView page;
    final ContentDrawerAdapter adapter;
    final flipboard.json.FeedItem key;
    private volatile SectionResponse response;
    private volatile String error;

    ScrollLoadCallback(ContentDrawerView page, ContentDrawerAdapter adapter, flipboard.json.FeedItem key) {
        this.page = page;
        this.adapter = adapter;
        this.key = key;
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
    public final void run() {
        adapter.stopLoading();
        SectionResponse r = response;
        if (r == null) {
            new MessageCallback(page, error, false).run();
            return;
        }
        adapter.addItems(r.items);
        page.pendingFeed = r.pageKey;
    }
}
