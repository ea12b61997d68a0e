/*
 * Builds the drawer screen: a search handler over a page flipper whose first page lists the
 * guide's published rows, then opens either the drawer or, on request, the page of the user's
 * sections. The screen observes the guide while it lives. Events arrive on any thread and may
 * carry a fresh row list. They are replayed on the main thread by run, which refreshes the first
 * page from that list or from the published rows, and every deeper page from its own adapter. Back
 * is handled as a chain: search, then the flipper, then the drawer.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import flipboard.app.R;
import flipboard.gui.ContentDrawer;
import flipboard.gui.ContentDrawerSearch;
import flipboard.gui.ContentDrawerView;
import flipboard.gui.ContentDrawerViewFlipper;
import flipboard.sync.ContentDrawerHandler;
import flipboard.sync.StoreEvent;
import flipboard.util.Observer;

import java.util.ArrayList;
import java.util.List;

/**
 * The content drawer: a search bar over a stack of pages, the first of which holds the top rows
 * of the content guide (the user's sections, the accounts, the guide's categories). Rows open
 * sections, further pages, service feeds or a service's login. The pages follow the guide's
 * changes (StoreEvents). Back leaves search results, then goes a page back, then closes.
 */
public class ContentDrawerActivity extends FeedActivity implements Observer, Runnable {
    /** The guide category whose rows can be removed: the user's own sections. */
    public static String editableCategoryId = ContentDrawerHandler.favoritesGuideId;
    ContentDrawer drawer;
    ContentDrawerViewFlipper flipper;
    ContentDrawerView rootPage;
    EditText searchField;
    ContentDrawerSearch search;
    /**
     * Rows handed over with a TOPLEVEL_INVALIDATED event; they are written on the sender's thread
     * and taken once on the main thread, and volatile makes the latest write visible there.
     */
    private volatile List pendingRows;

    /**
     * Opens the drawer from activity. search puts the cursor in the search field; row is selected
     * on the first page (-1: none).
     */
    public static void open(Activity activity, boolean search, int row) {
        // Never opens the sections page; openAt with sections set to true does.
        openAt(activity, search, row, false);
    }

    /** As open; with sections the page of the user's sections opens with row index selected. */
    public static void openAt(Activity activity, boolean search, int index, boolean sections) {
        activity.startActivity(new Intent(activity, ContentDrawerActivity.class).putExtra("search", search)
                .putExtra("row", index).putExtra("sections", sections));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_drawer_screen);
        drawer = (ContentDrawer) findViewById(R.id.contentDrawer);
        flipper = (ContentDrawerViewFlipper) findViewById(R.id.drawerPages);
        searchField = (EditText) findViewById(R.id.searchField);
        search = new ContentDrawerSearch(flipper, searchField);
        searchField.setOnEditorActionListener(search);
        findViewById(R.id.searchButton).setOnClickListener(search);
        rootPage = (ContentDrawerView) View.inflate(this, R.layout.content_drawer_list, null);
        rootPage.populate(getString(R.string.app_name), null, null, appManager.contentDrawer.published, flipper, true, drawer);
        flipper.addView(rootPage);
        // Registered only after the first page exists, so an early event has a page to refresh;
        // removed again in onDestroy.
        appManager.contentDrawer.observers.addObserver(this);
        Intent intent = getIntent();
        int row = intent.getIntExtra("row", -1);
        if (intent.getBooleanExtra("sections", false)) {
            // A missing row (-1) becomes 0, so the sections page opens at its first row.
            rootPage.openItem(appManager.contentDrawer.guideSection, this, false, Math.max(row, 0), true);
        } else {
            // Row 0 is already at the top, so only a later row needs the list scrolled.
            if (row > 0) {
                rootPage.listView.setSelection(row);
            }
            drawer.open();
        }
        if (intent.getBooleanExtra("search", false)) {
            searchField.requestFocus();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops guide events from reaching this screen once it is gone.
        appManager.contentDrawer.observers.removeObserver(this);
        super.onDestroy();
    }

    /** The guide changed (any thread): the pages are refreshed on the main thread. */
    @Override
    public void onEvent(Object sender, Object event, Object arg) {
        // The copy is what the first page will show, since reading published on the main thread
        // could still give the old rows.
        if (event == StoreEvent.TOPLEVEL_INVALIDATED) {
            // sent under the guide's lock, before the rows are published
            pendingRows = new ArrayList((List) arg);
        }
        // Every event, with rows or without, triggers a refresh of all pages on the main thread.
        runOnUiThread(this);
    }

    @Override
    public void run() {
        refreshPages();
    }

    /** Every page shows its rows as the guide holds them now. */
    public void refreshPages() {
        // Reading and then clearing the pending rows hands them to exactly one refresh; later
        // refreshes without a new event fall back to published.
        List rows = pendingRows;
        pendingRows = null;
        rootPage.getAdapter().setSource(rows != null ? rows : appManager.contentDrawer.published);
        // Index 0 is the root page set above; the deeper pages re-read their own sources.
        for (int i = 1; i < flipper.getChildCount(); i++) {
            ((ContentDrawerView) flipper.getChildAt(i)).getAdapter().refresh();
        }
    }

    /** A row was tapped: the keyboard of the search field goes away. */
    public void onDrawerItemClicked() {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchField.getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        // Short-circuit order: search.clear() runs first, flipper.goBack() runs only if clear
        // returned false, and the drawer closes only when both returned false.
        if (!search.clear() && !flipper.goBack()) {
            drawer.close();
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Returning true tells the system the request was handled, so focusing the field stands in
        // for the system search UI.
        searchField.requestFocus();
        return true;
    }
}
