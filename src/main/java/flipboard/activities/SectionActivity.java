/*
 * Drives a section screen. onCreate builds or reuses the Section, registers as its observer,
 * starts an update and calls run, which lays the items out on pages. Section events from the
 * update thread post run again, and the flip view reports pages shown and forward flips through
 * onPageShown and onFlipForward. Read marks queue in FeedActivity and are flushed on pause; the
 * unread-only switch waits for that flush through onMarksSent. shownSections is shared by all
 * instances.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import flipboard.app.R;
import flipboard.json.InternedString;
import flipboard.model.FeedItem2;
import flipboard.sync.Section;
import flipboard.sync.SectionEvent;
import flipboard.util.Observer;

/**
 * A section's items, a few to a page of the flip view. Flipping onto the last page loads more; the
 * menu refreshes the section or shows only its unread items. A tap opens an item (a status in its
 * social card), a long press offers the item menu. The items of the pages shown are marked read
 * and sent in one batch when the screen is left.
 */
public class SectionActivity extends FeedActivity implements Observer, Runnable, View.OnClickListener, View.OnLongClickListener {
    /**
     * onPageShown uses the same number to map a page back to item indexes, so the layout and the
     * read marking always agree.
     */
    static final int ITEMS_PER_PAGE = 5;
    /**
     * Menu ids for this screen's options; they are added before FeedActivity's own entries.
     */
    static final int MENU_REFRESH = 2;
    static final int MENU_UNREAD_ONLY = 3;
    /** The sections on screen that the user does not keep, for the screens their items open ("sid"). */
    static final List<Section> shownSections = new CopyOnWriteArrayList<Section>();
    SectionFlipView pages;
    TextView emptyView;
    /**
     * Set while a rebuild is posted, so a burst of update events causes only one rebuild.
     */
    private final AtomicBoolean rebuildPosted = new AtomicBoolean();
    /**
     * Set when the unread-only option is chosen, and consumed once by onMarksSent.
     */
    private final AtomicBoolean unreadSwitchPending = new AtomicBoolean();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // currentSection may already be set by FeedActivity's onCreate; only when it is not is a
        // section built from the intent extras.
        if (currentSection == null) {
            // A section the user does not keep (an author, a search, a guide entry) lives only here.
            currentSection = new Section(intent.getStringExtra("sid"), intent.getStringExtra("title"), intent.getStringExtra("service"), intent.getStringExtra("image"));
            shownSections.add(currentSection);
        }
        setContentView(R.layout.section_screen);
        ((TextView) findViewById(R.id.sectionTitle)).setText(currentSection.getTitle(this));
        emptyView = (TextView) findViewById(R.id.sectionEmpty);
        pages = new SectionFlipView(this);
        setTransition(pages);
        createNetworkObserver();
        ((ViewGroup) findViewById(R.id.sectionPages)).addView(pages);
        // Registering before startUpdate lets the update's events reach onEvent, and the direct
        // run call draws the items already present, or the loading text.
        currentSection.addObserver(this);
        currentSection.getItems();
        currentSection.startUpdate();
        run();
    }

    /** Back from a service login after a relogin emptied the section: it loads again. */
    @Override
    protected void onResume() {
        super.onResume();
        // A null item list is left alone; only an empty one restarts the update.
        if (currentSection.items != null && currentSection.items.isEmpty()) {
            currentSection.startUpdate();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // markAsRead with null is the flush call also used by the unread-only switch, so the marks
        // of the pages seen are sent whenever the screen is left.
        markAsRead(null);
    }

    @Override
    protected void onDestroy() {
        currentSection.removeObserver(this);
        // A kept section was never added to shownSections, so removing it changes nothing.
        shownSections.remove(currentSection);
        super.onDestroy();
    }

    /** The section of that id on screen, when the user does not keep it; else null. */
    static Section findShownSection(String sectionId) {
        for (Section section : shownSections) {
            // A null id never matches; matchesId decides which ids name the same section.
            if (sectionId != null && section.matchesId(sectionId)) {
                return section;
            }
        }
        return null;
    }

    /** Section events, from the update's thread: the pages are rebuilt on the main thread. */
    @Override
    public void onEvent(Object sender, Object event, final Object arg) {
        if (event == SectionEvent.RELOGIN) {
            appManager.post(new Runnable() {
                @Override
                public void run() {
                    // The relogin event carries the service as arg; it is handed to
                    // appManager.relogin through post because this runs on the update's thread.
                    appManager.relogin(SectionActivity.this, (InternedString) arg);
                }
            });
        } else if ((event == SectionEvent.END_UPDATE || event == SectionEvent.IN_PROGRESS) && rebuildPosted.compareAndSet(false, true)) {
            appManager.post(this);
        }
    }

    /** Lays the section's items out on pages. */
    @Override
    public void run() {
        // The flag is cleared before the items are read, so an event arriving now schedules a
        // fresh rebuild instead of being lost.
        rebuildPosted.set(false);
        // The items are copied so that later changes to the section's list do not affect this
        // pass.
        List items = currentSection.items == null ? new ArrayList() : new ArrayList(currentSection.items);
        List<View> views = new ArrayList<View>();
        LinearLayout page = null;
        for (int i = 0; i < items.size(); i++) {
            // A new page starts at every fifth item: 12 items give pages of 5, 5 and 2.
            if (i % ITEMS_PER_PAGE == 0) {
                page = new LinearLayout(this);
                page.setOrientation(LinearLayout.VERTICAL);
                views.add(page);
            }
            page.addView(itemView((FeedItem2) items.get(i)));
        }
        pages.setPages(views);
        // With no pages the empty text shows, reading the loading message while the section is
        // still refreshing.
        emptyView.setVisibility(views.isEmpty() ? View.VISIBLE : View.GONE);
        emptyView.setText(currentSection.refreshing.get() ? R.string.loadingMessage : R.string.section_empty);
    }

    private View itemView(FeedItem2 item) {
        View row = View.inflate(this, R.layout.section_item, null);
        ((TextView) row.findViewById(R.id.itemTitle)).setText(item.getTitle());
        ((TextView) row.findViewById(R.id.itemByline)).setText(byline(item));
        ((TextView) row.findViewById(R.id.itemText)).setText(item.text);
        row.setTag(item);
        row.setOnClickListener(this);
        row.setOnLongClickListener(this);
        return row;
    }

    /** "author · source" of an item, leaving out what it lacks. */
    static String byline(FeedItem2 item) {
        List parts = new ArrayList();
        if (item.author != null) {
            parts.add(item.author);
        }
        // The source is left out when it equals the author, so "Ann" posting on the source "Ann"
        // shows once, while a different source gives "Ann · Daily".
        if (item.sourceName != null && !item.sourceName.equals(item.author)) {
            parts.add(item.sourceName);
        }
        return flipboard.util.Strings.join(" \u00b7 ", parts);
    }

    /** The items of the page shown are read. */
    void onPageShown(int page) {
        List items = currentSection.items;
        // Page p covers indexes p*5 up to (p+1)*5, capped at the list size: page 2 of 12 items
        // marks items 10 and 11, and a null list marks nothing.
        for (int i = page * ITEMS_PER_PAGE; items != null && i < Math.min(items.size(), (page + 1) * ITEMS_PER_PAGE); i++) {
            markAsRead((FeedItem2) items.get(i));
        }
    }

    /** Flipping onto the last page fetches the items after it. */
    void onFlipForward(int page, int pageCount) {
        // page is zero-based, so page 3 of a pageCount of 4 is the last; once isEof is true,
        // flipping loads nothing more.
        if (page >= pageCount - 1 && !currentSection.isEof()) {
            currentSection.loadMore();
        }
    }

    @Override
    public void onClick(View row) {
        FeedItem2 item = (FeedItem2) row.getTag();
        // A status item opens as a social card, with itself passed as both item arguments; every
        // other type opens the detail screen.
        if ("status".equals(item.type)) {
            openSocialCard(item, item, currentSection);
        } else {
            openDetail(item, currentSection);
        }
    }

    @Override
    public boolean onLongClick(View row) {
        showItemMenu((FeedItem2) row.getTag());
        return true;
    }

    private boolean isUnreadOnly() {
        // Unread-only is on when unreadRemoteId equals the section's own id; a null unreadRemoteId
        // means there is no unread feed, and onPrepareOptionsMenu then disables the entry.
        return currentSection.unreadRemoteId != null && currentSection.unreadRemoteId.equals(currentSection.sectionId);
    }

    /** Back online: the section loads again. */
    @Override
    protected void handleNetworkReconnect() {
        currentSection.startUpdate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_REFRESH, 0, R.string.section_refresh);
        menu.add(0, MENU_UNREAD_ONLY, 0, R.string.section_unread_only).setCheckable(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem unreadOnly = menu.findItem(MENU_UNREAD_ONLY);
        unreadOnly.setChecked(isUnreadOnly());
        unreadOnly.setEnabled(currentSection.unreadRemoteId != null);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_REFRESH) {
            currentSection.startUpdate();
            return true;
        } else if (item.getItemId() == MENU_UNREAD_ONLY) {
            // Switched once the pages seen here are sent as read, so the unread feed leaves them out.
            unreadSwitchPending.set(true);
            // With nothing queued the switch happens at once; otherwise it waits for
            // MarkReadCallback to call onMarksSent after the flush, whether the flush succeeds or
            // fails.
            if (pendingMarks.isEmpty()) {
                onMarksSent();
            } else {
                markAsRead(null);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    void onMarksSent() {
        // compareAndSet consumes the request, so flushes not started by the menu do nothing here
        // and each choice switches only once.
        if (unreadSwitchPending.compareAndSet(true, false)) {
            // onMarksSent may run on the thread of the mark-read callback, so the toggle and the
            // rebuild are moved to the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currentSection.setUnreadOnly(!isUnreadOnly());
                    SectionActivity.this.run();
                }
            });
        }
    }
}
