/*
 * Drawer search bar. Each search first restores the page's own rows. An empty query then only
 * shows the popular searches. Any other query puts a new results adapter on the current page,
 * shows a searching message and starts the content service's search. Results collects hits on the
 * task's thread and posts itself to the main thread on completion or error to fill the adapter and
 * set the message.
 */
package flipboard.gui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.model.SearchItem;
import flipboard.sync.AppState;
import flipboard.sync.Callback;
import flipboard.util.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawer's search bar: the results of a search replace the rows of the page shown, until the
 * page's own rows come back (clear). An empty search brings them back and suggests the popular
 * searches.
 */
public final class ContentDrawerSearch implements TextView.OnEditorActionListener, View.OnClickListener {
    final ContentDrawerViewFlipper flipper;
    final TextView field;

    public ContentDrawerSearch(ContentDrawerViewFlipper flipper, TextView field) {
        this.flipper = flipper;
        this.field = field;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any editor action runs the search, not only the search key. Returning true consumes it.
        search(field.getText().toString().trim());
        return true;
    }

    @Override
    public void onClick(View v) {
        search(field.getText().toString().trim());
    }

    public void search(String query) {
        clear();
        ContentDrawerView page = flipper.getCurrentPage();
        // Callers trim the text, so a query of only spaces counts as empty.
        if (query.length() == 0) {
            List popular = AppState.instance.popularSearches;
            if (popular != null && !popular.isEmpty()) {
                // Popular searches ["news", "sports"] give the text "news, sports".
                new MessageCallback(page, page.getContext().getString(R.string.drawer_popular_searches, Strings.join(", ", popular)), false).run();
            }
            return;
        }
        // The page's own adapter is kept aside, and clear brings it back.
        ContentDrawerAdapter results = new ContentDrawerAdapter(page, null, new ArrayList());
        page.setListAdapter(results);
        results.startLoading();
        new MessageCallback(page, page.getContext().getString(R.string.drawer_searching), true).run();
        AppState.instance.getContentService().search(AppState.instance.getSectionStore(), query, new Results(page, results, query));
    }

    /** Shows the page's own rows again; false when they already show. */
    public boolean clear() {
        ContentDrawerView page = flipper.getCurrentPage();
        // When the page's own adapter is already shown, no results are showing and there is
        // nothing to restore.
        if (page.listView.getAdapter() == page.getAdapter()) {
            return false;
        }
        page.restoreAdapter();
        new MessageCallback(page, null, false).run();
        return true;
    }

    /** The results of one search, collected on the task's thread and shown on the main thread. */
    static final class Results implements Callback, Runnable {
        final ContentDrawerView page;
        final ContentDrawerAdapter adapter;
        final String query;
        final List items = new ArrayList();
        /**
         * Volatile because onError writes it on the task's thread and run reads it on the main
         * thread.
         */
        private volatile String error;

        Results(ContentDrawerView page, ContentDrawerAdapter adapter, String query) {
            this.page = page;
            this.adapter = adapter;
            this.query = query;
        }

        @Override
        public void onResult(SearchItem item) {
            synchronized (items) {
                items.add(item);
            }
        }

        @Override
        public void onError(Throwable throwable) {
            // String.valueOf turns a null message into "null", so error is non-null once onError
            // has run.
            error = String.valueOf(throwable.getMessage());
            AppState.instance.post(this);
        }

        @Override
        public void onComplete() {
            AppState.instance.post(this);
        }

        @Override
        public void run() {
            adapter.stopLoading();
            synchronized (items) {
                // The lock keeps onResult from adding while the list is copied into the adapter.
                adapter.addItems(items);
            }
            String text = null;
            if (error != null) {
                text = page.getContext().getString(R.string.drawer_search_failed, error);
            } else if (items.isEmpty()) {
                text = page.getContext().getString(R.string.drawer_no_results, query);
            }
            new MessageCallback(page, text, false).run();
        }
    }
}
