/*
 * Shows the user's sections as tiles and keeps them current. watchStore observes the app manager's
 * current section store and shows a copy of its sections. Store events, from any thread, post one
 * rebuild to the main thread through the rebuildPosted flag. onResume switches to a new store when
 * the user changed and refreshes the sections unless the first run is pending. Tiles open their
 * section, going through the service login first when the section's intent targets it.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import flipboard.app.R;
import flipboard.gui.TileHostView;
import flipboard.gui.toc.TocLayout;
import flipboard.model.FeedItem2;
import flipboard.sync.Section;
import flipboard.sync.SectionStore;
import flipboard.sync.SyncEvent;
import flipboard.util.Observer;

/**
 * The launcher: the table of contents, the user's sections as pages of tiles. On the first launch
 * it leads into the first run, and shows the sections made there when it ends. A widget opens it
 * with a section ("sid") and an item ("item"): that item's detail opens over it.
 */
public class TOCActivity extends FeedActivity implements Observer, Runnable {
    TocLayout tocView;
    private SectionStore store;
    /**
     * True while a rebuild is posted and not yet run, so a burst of events posts only one.
     */
    private final AtomicBoolean rebuildPosted = new AtomicBoolean();

    public TOCActivity() {
        super();
        // The TOC is the first screen: a swipe does not close it.
        backGestureEnabled = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tocView = new TocLayout(this);
        setTransition(tocView);
        setContentView(new TileHostView(this, tocView));
        // The store is watched before the first-launch check, so the sections made during the
        // first run show when it ends.
        watchStore();
        if (prefs.getBoolean("do_first_launch", false)) {
            startActivity(new Intent(this, FirstRunActivity.class));
            // On first launch the widget's item is not opened.
            return;
        }
        String itemId = getIntent().getStringExtra("item");
        // An item is only looked for when a section and an "item" id are both present.
        FeedItem2 item = currentSection == null || itemId == null ? null : currentSection.findItem(itemId);
        if (item != null) {
            openDetail(item, currentSection);
        }
    }

    /** Shows the sections of the user's store and follows its changes (a new user has another). */
    private void watchStore() {
        if (store != null) {
            // Stops watching the previous store, so only the current store's events reach this
            // screen.
            store.removeObserver(this);
        }
        store = appManager.getSectionStore();
        store.addObserver(this);
        // A copy, so the layout does not hold the store's own list.
        tocView.setSections(new ArrayList(store.sections));
    }

    /** Store events, from any thread: the pages are rebuilt once on the main thread. */
    @Override
    public void onEvent(Object sender, Object event, Object arg) {
        if (event == SyncEvent.SECTIONS_CHANGED && rebuildPosted.compareAndSet(false, true)) {
            appManager.post(this);
        }
    }

    @Override
    public void run() {
        // Reset before rebuilding, so an event during the rebuild posts another one.
        rebuildPosted.set(false);
        // A closing screen skips the rebuild.
        if (!isFinishing()) {
            tocView.setSections(new ArrayList(store.sections));
        }
    }

    /** A tap on a tile opens its section, or first the login of its service and then the section. */
    public final void openTile(final Section section) {
        Intent intent = section.createIntent(this);
        // The section's intent is compared by class name; anything but the login screen starts
        // directly.
        if (!ServiceLoginActivity.class.getName().equals(intent.getComponent().getClassName())) {
            startActivity(intent);
            return;
        }
        startActivityForResultWithCallback(intent, 1, new ActivityResultCallback() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // A cancelled or failed login leaves the section closed.
                if (resultCode == RESULT_OK) {
                    openSection(section);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A different store means the user changed, so the store is watched again.
        if (store != appManager.getSectionStore()) {
            watchStore();
        }
        // Sections added elsewhere (the content drawer) load their items once back here.
        if (!prefs.getBoolean("do_first_launch", false)) {
            store.refreshState(true);
        }
        tocView.schedulePendingFlips();
    }

    @Override
    protected void onDestroy() {
        // Stops store events from reaching a destroyed screen.
        store.removeObserver(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first ends tile editing and only then leaves the screen.
        if (tocView.isEditing()) {
            tocView.endEditing();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item id 1 is the edit toggle, looked up in onPrepareOptionsMenu and
        // onOptionsItemSelected.
        menu.add(0, 1, 0, R.string.toc_edit);
        // The base menu leaves settings out here, so the TOC adds it last.
        menu.add(R.string.settings).setIcon(R.drawable.settings_icon);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The toggle's title follows the editing state each time the menu opens.
        menu.findItem(1).setTitle(tocView.isEditing() ? R.string.toc_done : R.string.toc_edit);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            if (tocView.isEditing()) {
                tocView.endEditing();
            } else {
                tocView.beginEditing();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
