/*
 * Holds one feed's identity (section id, remote and unread-remote ids, service, title, image), its
 * item list and the TOC item chosen from it, and posts SectionEvent notifications to observers.
 * Items are loaded lazily from a SectionStore taken from AppState. startUpdate and loadMore hand
 * the section to a FeedUpdateTask, and createUpdateListener supplies the SectionUpdateListener
 * that merges results into items and calls updateTocItem. When items were never loaded,
 * updateTocItem defers to a background SectionRefreshTask, which loads them and repeats the scan.
 * flushChanges writes the section back through the store once the TOC item has changed or the
 * metadata is dirty.
 */
package flipboard.sync;

import android.content.Context;
import android.content.Intent;

import flipboard.activities.SectionActivity;
import flipboard.activities.ServiceLoginActivity;
import flipboard.app.R;
import flipboard.json.InternedString;
import flipboard.model.FeedItem2;
import flipboard.model.SectionConfig;
import flipboard.model.SectionSnapshot;
import flipboard.util.Log;
import flipboard.util.MathUtil;
import flipboard.util.Observable;
import flipboard.util.Strings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Section extends Observable implements SectionSource {
    static final Log log;
    public final MetadataStore meta;
    /**
     * Flipped only through setRefreshing, which posts IN_PROGRESS just when the value actually
     * changes.
     */
    public final AtomicBoolean refreshing;
    /**
     * Set true by the local-list constructor and by update completions, and cleared by the update
     * listener when the held item order diverges from the feed.
     */
    boolean eof;
    public String remoteId;
    public String sectionId;
    /**
     * Alternate id that setUnreadOnly switches sectionId to; null means no unread-only view is
     * available.
     */
    public String unreadRemoteId;
    public String title;
    public String service;
    public FeedItem2 tocItem;
    /**
     * Null means not loaded yet; getItems and updateTocItem both treat null as a cue to load from
     * the store.
     */
    public List items;
    public int position;
    public String image;
    public boolean local;
    public boolean pageType;
    public boolean placeHolder;
    /**
     * Zero is read as "no numeric id assigned" by hasNumericId.
     */
    public int numericId;
    /**
     * Records a TOC change since the last save; flushChanges passes it to saveSection.
     */
    private boolean tocChanged;
    public FeedItem2 newestItem;
    public FeedItem2 oldestItem;
    /**
     * Fetched from AppState on the first getStore call and cached afterwards.
     */
    private SectionStore store;

    public Section(String id, String title, String service, String image) {
        this.sectionId = id;
        this.title = title;
        this.service = service;
        this.image = image;
        this.refreshing = new AtomicBoolean();
        this.meta = new MetadataStore(this);
    }

    public Section(InternedString id, InternedString title, InternedString service, InternedString image) {
        this(stringOrNull(id), stringOrNull(title), stringOrNull(service), stringOrNull(image));
    }

    public Section(SectionConfig section) {
        this(section.sectionId, section.title, section.service, section.image);
    }

    public Section(InternedString title, InternedString service, InternedString image, List items) {
        // Local sections get the fixed id "_local_", a private copy of the list, and eof already
        // set; local makes startUpdate and loadMore do nothing.
        this("_local_", stringOrNull(title), stringOrNull(service), stringOrNull(image));
        this.items = new ArrayList(items);
        this.eof = true;
        this.local = true;
    }

    private static String stringOrNull(InternedString item) {
        return item == null ? null : item.toString();
    }

    public final boolean hasItems() {
        return this.items != null && this.items.size() > 0;
    }

    public final void setItems(List items) {
        // Iterators of a CopyOnWriteArrayList work on a snapshot, so a scan such as updateTocItem
        // does not fail when the list is replaced or written concurrently.
        this.items = new CopyOnWriteArrayList(items);
    }

    public final List getItems() {
        if (this.items == null) {
            // The store is expected to fill this.items; whatever it leaves there is returned.
            this.getStore().loadItems(this);
        }

        return this.items;
    }

    public final void markAsPlaceHolder() {
        // Only the stored metadata changes here; the placeHolder field is refreshed later by
        // loadPlaceHolderState.
        this.meta.putIfChanged("isPlaceHolder", true).saveIfDirty();
    }

    /**
     * Linear scan that returns the first item whose id equals itemId, or null if none does.
     */
    public final FeedItem2 findItem(String itemId) {
        this.getItems();
        Iterator iterator = this.items.iterator();

        FeedItem2 item;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            item = (FeedItem2) iterator.next();
        } while (!item.id.equals(itemId));

        return item;
    }

    public final void setUnreadOnly(boolean unreadOnly) {
        // Turning unread-only on without an unread id only logs a warning and leaves the section
        // unchanged.
        if (unreadOnly && this.unreadRemoteId == null) {
            Log.main.warning("attempt to set unread only on feed with no unreadRemoteId: %s", this);
        } else {
            // Example: with remoteId "a" and unreadRemoteId "b", setUnreadOnly(true) makes
            // sectionId "b", drops the items, saves, and starts a fresh update; a repeated call
            // finds the ids equal and does nothing.
            String id = unreadOnly ? this.unreadRemoteId : this.remoteId;
            if (!MathUtil.equal(this.sectionId, id)) {
                this.sectionId = id;
                this.items = null;
                this.getStore().saveSection(this, true);
                this.startUpdate();
            }

        }
    }

    final void reset() {
        if (this.items != null) {
            // The list is cleared in place, so any other holder of the same list sees it empty.
            this.items.clear();
        }

        this.getStore().saveSection(this, true);
        // With an empty list no candidate is found, so an existing TOC item is cleared and
        // NEW_TOC_ITEM is posted with null.
        this.updateTocItem(null);
    }

    @Override
    public final int getNumericId() {
        return this.numericId;
    }

    @Override
    public final String getType() {
        return "sections";
    }

    @Override
    public final void loadPlaceHolderState() {
        this.placeHolder = this.meta.isEnabled("isPlaceHolder");
    }

    final SectionStore getStore() {
        if (this.store == null) {
            this.store = AppState.instance.getSectionStore();
        }

        return this.store;
    }

    public final boolean isRemote() {
        return !this.local;
    }

    /** A placeholder section (first run) is not yet one the user follows. */
    public final boolean isSubscribed() {
        return !this.placeHolder;
    }

    public final boolean hasNumericId() {
        return this.numericId != 0;
    }

    public final String getTitle(Context c) {
        // Cover stories always show the localized resource title, not the stored one.
        return this.isCoverStories() ? c.getString(R.string.coverStoriesTitle) : this.title;
    }

    public final boolean isCoverStories() {
        boolean result = true;
        // An equal id is swapped for the constant so later checks can compare by identity.
        if (this.sectionId != "auth/flipboard/coverstories") {
            if ("auth/flipboard/coverstories".equals(this.sectionId)) {
                this.sectionId = "auth/flipboard/coverstories";
            } else {
                result = false;
            }
        }

        return result;
    }

    public final SectionSnapshot toSnapshot() {
        SectionSnapshot feed = new SectionSnapshot();
        // The snapshot is identified by remoteId when one is known, falling back to sectionId.
        feed.id = InternedString.valueOf(this.remoteId == null ? this.sectionId : this.remoteId);
        feed.service = InternedString.valueOf(this.service);
        feed.image = InternedString.valueOf(this.image);
        feed.displayTitle = feed.title = InternedString.valueOf(this.title);
        feed.pageType = this.pageType;
        return feed;
    }

    public final boolean matchesId(String id) {
        // id must be non-null; a null remoteId simply fails the first comparison.
        return id.equals(this.remoteId) || id.equals(this.sectionId);
    }

    public final String getSectionId() {
        return this.sectionId;
    }

    public final boolean isDefaultService() {
        // True for a service's own top-level section, where sectionId equals the service name;
        // service must be non-null.
        return this.service.equals(this.sectionId);
    }

    public final boolean isEof() {
        return this.eof;
    }

    public final boolean setRefreshing(boolean r) {
        // getAndSet returns the previous value. Example: from false, setRefreshing(true) posts
        // IN_PROGRESS true and returns true; calling it again returns false and posts nothing.
        boolean changed = this.refreshing.getAndSet(r) != r;
        if (changed) {
            this.postEvent(SectionEvent.IN_PROGRESS, Boolean.valueOf(r));
        }

        return changed;
    }

    public final android.content.Intent createIntent(Context context) {
        // A login screen is needed when sectionId names a known service and the store holds no
        // account for it.
        boolean needsToLogin = AppState.instance.getServices().containsKey(InternedString.valueOf(this.sectionId)) && this.getStore().getAccount(this.sectionId) == null;
        return needsToLogin ? (new Intent(context, ServiceLoginActivity.class)).putExtra("service", this.sectionId) : (new Intent(context, SectionActivity.class)).putExtra("sid", this.sectionId).putExtra("title", this.title).putExtra("image", this.image).putExtra("service", this.service);
    }

    public final ItemListener createUpdateListener() {
        return new SectionUpdateListener(this);
    }

    public final void startUpdate() {
        if (!AppState.instance.isOffline() && !this.local) {
            FeedUpdateTask update = AppState.instance.getUpdateManager().newTask(this.getStore());
            // A null position asks for the newest items; loadMore passes the id of the last held
            // item instead.
            update.addSection(this, null);
            update.start();
        }
    }

    public final void loadMore() {
        if (!AppState.instance.isOffline() && !this.local) {
            FeedUpdateTask update = AppState.instance.getUpdateManager().newTask(this.getStore());
            // Reads this.items directly, so items must already be loaded; an empty list passes
            // null, like startUpdate.
            String last = this.items.size() > 0 ? ((FeedItem2) this.items.get(this.items.size() - 1)).id.toString() : null;
            // The task starts only if it accepted the section.
            if (update.addSection(this, last)) {
                update.start();
            }

        }
    }

    public final void refresh() {
        this.updateTocItem(null);
    }

    // Uses the first item with media that the store does not already hold as the TOC item.
    public final void updateTocItem(Runnable callback) {
        if (this.items != null) {
            Iterator iterator = this.items.iterator();

            while (iterator.hasNext()) {
                FeedItem2 item = (FeedItem2) iterator.next();
                if (!this.storeContains(item)) {
                    // An item qualifies when any of its image fields is set, or when it is a video
                    // with a videoUrl; null items never qualify.
                    boolean isToc = item == null ? false : item.getImage() != null || item.imageUrl != null || item.thumbnailUrl != null || item.albumArt != null || item.inlineImage != null || item.posterImage != null || item.previewImage != null || item.type.equals("video") && item.videoUrl != null;
                    if (isToc) {
                        FeedItem2 oldItem = this.tocItem;
                        this.tocItem = item;
                        // Same id as before: the newer object is kept, but no callback, event or
                        // tocChanged flag follows.
                        if (oldItem != null && oldItem.id.equals(this.tocItem.id)) {
                            return;
                        }

                        if (callback != null) {
                            callback.run();
                        }

                        this.postEvent(SectionEvent.NEW_TOC_ITEM, this.tocItem);
                        this.tocChanged = true;
                        return;
                    }
                }
            }

            // No qualifying item is left: an existing TOC item is dropped, marked changed, and
            // announced with a null payload.
            if (this.tocItem != null) {
                this.tocItem = null;
                this.tocChanged = true;
                if (callback != null) {
                    callback.run();
                }

                log.debug("Not toc item: %s", this.tocItem);
                this.postEvent(SectionEvent.NEW_TOC_ITEM, this.tocItem);
            }
        } else {
            // Items not loaded: the background task loads them and calls this method again with
            // the same callback.
            AppState.instance.runInBackground(new SectionRefreshTask(this, callback));
        }

    }

    public final boolean isSameSection(Section section) {
        // Any cross-match of sectionId and remoteId counts; this.sectionId must be non-null, and a
        // null remoteId on the other section just fails its comparison.
        return this.sectionId.equals(section.sectionId) || this.sectionId.equals(section.remoteId) || this.remoteId != null && (this.remoteId.equals(section.sectionId) || this.remoteId.equals(section.remoteId));
    }

    public final void setNewestItem(FeedItem2 newestItem) {
        this.newestItem = newestItem;
    }

    public final FeedItem2 getNewestItem() {
        return this.newestItem;
    }

    public final void setOldestItem(FeedItem2 oldestItem) {
        this.oldestItem = oldestItem;
    }

    public final FeedItem2 getOldestItem() {
        return this.oldestItem;
    }

    public final boolean storeContains(FeedItem2 item) {
        // Membership is checked under the current sectionId, so switching unread-only changes
        // which items count as already held.
        return this.getStore().contains(item, InternedString.valueOf(this.sectionId));
    }

    public final void setTocChanged(boolean tocChanged) {
        this.tocChanged = tocChanged;
    }

    public final void flushChanges() {
        // tocChanged is not cleared here; it stays set until setTocChanged resets it.
        if (this.tocChanged || this.meta.isDirty()) {
            this.getStore().saveSection(this, this.tocChanged);
        }

    }

    @Override
    public final String toString() {
        // nitems shows 0 when items are not loaded.
        return Strings.format("Section[id=%d, pos=%d: service=%s, sectionId=%s, remoteId=%s, unreadRemoteId=%s, title=%s, nitems=%d, meta=%s]", new Object[]{Integer.valueOf(this.numericId), Integer.valueOf(this.position), this.service, this.sectionId, this.remoteId, this.unreadRemoteId, this.title, Integer.valueOf(this.items != null ? this.items.size() : 0), this.meta});
    }

    static {
        log = AppState.log;
    }
}
