/*
 * Merges one feed update into a Section. onItemUpdated applies the incoming section metadata and
 * copies the current items into a working list. Each onItemChanged places one incoming item into
 * that list, and onItem, the completion, publishes the list to the section, recomputes the TOC
 * item and posts END_UPDATE. A relogin completion clears the section instead, and onFailure posts
 * EXCEPTION then END_UPDATE. onItemUpdated must come first, since the other methods use the list
 * and seen set it creates.
 */
package flipboard.sync;

import flipboard.json.EventParams;
import flipboard.model.FeedItem2;
import flipboard.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

final class SectionUpdateListener implements ItemListener {
    final Section section;
    private List items;
    private int itemsSeen;
    private boolean refreshMode;
    private int newCount;
    private int removedCount;
    private int matchedCount;
    private boolean changed;
    private boolean appending;
    private boolean relogin;
    private Set seen;
    private boolean refreshWasShort;
    private boolean fresh;
    private boolean debug;

    SectionUpdateListener(Section section) {
        this.section = section;
        this.debug = AppState.instance.debugMode;
    }

    @Override
    public final void onItemUpdated(FeedItem2 metaItem, boolean refresh) {
        this.refreshMode = refresh;
        Section.log.debug("begin meta: %s", metaItem);
        // An update without an unread id keeps the one already held; in that case remoteId is left
        // unchanged too.
        if (this.section.unreadRemoteId != null && metaItem.sectionInfo.unreadRemoteId == null) {
            Log.main.debug("Ignoring null unreadRemoteid because we already have one: %s", this);
        } else {
            this.section.remoteId = metaItem.sectionInfo.remoteId.toString();
            this.section.unreadRemoteId = metaItem.sectionInfo.unreadRemoteId == null ? null : String.valueOf(metaItem.sectionInfo.unreadRemoteId);
        }

        this.section.pageType = metaItem.sectionInfo.pageType;
        this.section.service = metaItem.sectionInfo.service.toString();
        // A copy is edited so section.items stays untouched until the completion assigns the
        // result.
        this.items = this.section.items == null ? new ArrayList() : new ArrayList(this.section.items);
        // In refresh mode incoming items are inserted after the held ones; otherwise they are
        // merged from index 0 against the held ids.
        this.itemsSeen = refresh ? this.items.size() : 0;
        this.appending = !refresh;
        this.seen = new HashSet();
        if (!refresh) {
            Iterator iterator = this.items.iterator();

            while (iterator.hasNext()) {
                FeedItem2 f = (FeedItem2) iterator.next();
                this.seen.add(f.id);
            }
        }

        // Seen stays empty in refresh mode, so no incoming item is ever matched there.
        this.fresh = refresh || this.seen.size() == 0;
    }

    @Override
    public final void onItemChanged(FeedItem2 item, boolean isAbbreviation) {
        int i = this.itemsSeen++;
        if (isAbbreviation) {
            ++this.newCount;
        } else {
            ++this.removedCount;
        }

        // A held item found at the expected slot stays in place, replaced by the incoming copy
        // unless abbreviated. A held item found elsewhere means the order diverged, so everything
        // from i on is dropped and eof is cleared.
        if (this.seen.contains(item.id) && i < this.items.size()) {
            if (((FeedItem2) this.items.get(i)).id.equals(item.id)) {
                if (!isAbbreviation) {
                    this.items.set(i, item);
                }

                ++this.matchedCount;
                return;
            }

            if (i < this.items.size()) {
                Section.log.debug("nuking from %d to %d", i, this.items.size());
                this.items.subList(i, this.items.size()).clear();
                this.section.eof = false;
            }
        }

        this.items.add(i, item);
        this.changed = true;
    }

    @Override
    public final void onItem(FeedItem2 completion) {
        PostUpdateRunnable r = null;
        // Relogin discards the working list and the section's items, saves the emptied section,
        // and reports the service to observers.
        if (completion.action != null && completion.action.equals("relogin")) {
            this.relogin = true;
            if (this.items != null) {
                this.items.clear();
            }

            this.section.reset();
            this.section.postEvent(SectionEvent.RELOGIN, completion.service);
        } else {
            // When ids were held and none matched, the gap to the old items cannot be bridged.
            // Example: held [A,B], new X,Y arrive as [X,Y,A,B] with itemsSeen=2, and the list is
            // trimmed to [X,Y].
            if (this.seen != null && this.seen.size() > 0 && this.matchedCount == 0) {
                if (!this.refreshMode) {
                    this.items.subList(this.itemsSeen, this.items.size()).clear();
                    this.section.eof = false;
                    this.refreshWasShort = true;
                }
            }

            this.seen = null;
            this.section.items = this.items;
            // The TOC item is recomputed outside refresh mode only. For cover stories outside
            // debug mode, a PostUpdateRunnable is passed as the callback and runs only if the TOC
            // item changes.
            if (this.appending) {
                if (this.section.isCoverStories() && !this.debug) {
                    r = new PostUpdateRunnable(this);
                }

                this.section.updateTocItem(r);
            }

            Section.log.debug("END UPDATE: %s", completion);
            // A completion can only set eof; clearing it happens during merging.
            if (completion.eof) {
                this.section.eof = true;
            }
        }

        this.section.postEvent(SectionEvent.END_UPDATE, this.buildResult());
    }

    private EventParams buildResult() {
        EventParams params = new EventParams();
        // Changes are reported when any item was inserted or removedCount is nonzero.
        params.put("changes", this.changed || this.removedCount > 0);
        // The "refresh" flag is the inverse of the mode flag passed to onItemUpdated.
        params.put("refresh", !this.refreshMode);
        params.put("EOF", this.section.eof);
        if (this.refreshWasShort) {
            params.put("refreshWasShort", true);
        }

        params.putOptional("relogin", Boolean.valueOf(this.relogin));
        return params;
    }

    @Override
    public final void onFailure(Exception e) {
        // The working list is dropped and section.items stays as before; observers still get
        // END_UPDATE so progress state can end.
        Section.log.warning("exception in section %s: %E", Integer.valueOf(this.section.numericId), e);
        this.section.postEvent(SectionEvent.EXCEPTION, e);
        this.section.postEvent(SectionEvent.END_UPDATE, this.buildResult());
    }
}
