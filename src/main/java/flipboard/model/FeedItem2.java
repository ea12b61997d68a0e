/*
 * Carries one feed item and its actions. getSourceItem picks the item the actions apply to, and
 * canOpen and canShare gate them on the section and the item's fields. updateSaved flips the local
 * saved flag and, only when saving, sends the item to the backend through AppState's ApiService.
 * refresh marks the owning section's TOC as changed and flushes it, and the image and title
 * getters fall back through the fields in a fixed order.
 */
package flipboard.model;

import java.util.List;

import flipboard.json.EventParams;
import flipboard.sync.AppState;
import flipboard.sync.ResultCallback;
import flipboard.sync.Section;
import flipboard.sync.SectionStore;

/**
 * An item of a feed as the backend sends it (one JSON object per line). Besides articles the feed
 * carries meta items: type "metadata" with complete=false opens a section's update (sectionInfo),
 * with complete=true closes it (eof, action); type "userMetadata" carries userMeta; "governor"
 * stops the read; an item without a type abbreviates one the client already holds.
 */
public class FeedItem2 extends flipboard.model.FeedItem {
    /**
     * Null for an abbreviated item; otherwise it separates meta items such as "metadata",
     * "userMetadata" and "governor" from articles.
     */
    public String type;
    public String sectionId;
    public String action;
    public long sortKey;
    /**
     * Only read on "metadata" items, where false marks the start of a section update and true
     * marks its end.
     */
    public boolean complete;
    public boolean eof;
    public SectionInfo sectionInfo;
    public UserMeta userMeta;
    public int status;
    public long timestamp;

    public boolean markable;
    public boolean sharable;
    public boolean read;
    public boolean saved;

    public flipboard.json.InternedString author;
    public flipboard.json.InternedString creator;
    public flipboard.json.InternedString authorImage;
    public flipboard.json.InternedString sourceName;
    public flipboard.json.InternedString source;
    public flipboard.json.InternedString url;
    public flipboard.json.InternedString link;
    public flipboard.json.InternedString text;
    public flipboard.json.InternedString statusText;
    public flipboard.json.InternedString excerpt;
    public flipboard.json.InternedString focusData;

    public flipboard.json.InternedString image;
    public flipboard.json.InternedString largeImage;
    public flipboard.json.InternedString mediumImage;
    public flipboard.json.InternedString smallImage;
    public int imageWidth;
    public int imageHeight;
    public flipboard.json.InternedString imageUrl;
    public flipboard.json.InternedString thumbnailUrl;
    public flipboard.json.InternedString albumArt;
    public flipboard.json.InternedString inlineImage;
    public flipboard.json.InternedString posterImage;
    public flipboard.json.InternedString previewImage;
    public flipboard.json.InternedString videoUrl;

    /** Album pictures, or the one item this item shares. */
    public List<FeedItem2> references;
    public List<FeedItem2> reshares;
    /** The replies posted to this item (status items), oldest first. */
    public List<FeedItem2> replies;

    /** The section a begin-meta item opens. */
    public static class SectionInfo {
        public flipboard.json.InternedString remoteId;
        public flipboard.json.InternedString unreadRemoteId;
        public flipboard.json.InternedString service;
        public boolean pageType;
    }

    /** The user's account data sent inside a feed. */
    public static class UserMeta {
        public long userId;
        public int revision;
        public String statusMsg;
        public ServiceId serviceId;
    }

    public static class ServiceId {
        public Object value;
    }

    /** The item the actions apply to: the shared item when this one shares exactly one. */
    public FeedItem2 getSourceItem() {
        // A single reference means a share, so the shared item is returned. An album whose
        // references list holds exactly one picture is excluded and stays its own source; with
        // zero or several references this item itself is returned.
        if (references != null && references.size() == 1 && !"album".equals(type)) {
            return references.get(0);
        }
        return this;
    }

    /** The item can be opened in its service (it has a page there). */
    public boolean canOpen(FeedSection section) {
        // A null section always gives false. Otherwise either link is enough, so an item with only
        // url and no sourceUrl can still be opened.
        return section != null && (sourceUrl != null || url != null);
    }

    /** The item can be saved or shared through its service. */
    public boolean canShare(FeedSection section) {
        // Needs both the item's own sharable flag and a section; a null section gives false even
        // when sharable is set.
        return sharable && section != null;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    /**
     * Sets the saved flag and tells the service: saving goes to the backend, unsaving is only kept
     * here.
     */
    public void updateSaved(boolean save, Section section, ResultCallback callback) {
        // The flag changes before any request is made, and nothing in this method sets it back,
        // whatever the callback later reports.
        setSaved(save);
        if (save) {
            // Goes through ApiService.save, which starts a SaveTask, so the callback runs on that
            // task's thread rather than on the caller's.
            AppState.instance.getSectionSource().save(AppState.instance.getSectionStore(), String.valueOf(service), section, this, callback);
        } else if (callback != null) {
            EventParams result = new EventParams();
            result.put("success", Boolean.TRUE);
            callback.onSuccess(result);
        }
    }

    /** Stores the changed item with its section. */
    public void refresh() {
        SectionStore store = AppState.instance.getSectionStore();
        // A missing store, a null sectionId or an unknown section all make this method do nothing.
        Section section = store == null || sectionId == null ? null : store.getSection(sectionId);
        if (section != null) {
            // The TOC is marked as changed before the flush, so the flush picks up the change.
            section.setTocChanged(true);
            section.flushChanges();
        }
    }

    public flipboard.json.InternedString getImage() {
        // The first non-null image wins, in the order image, large, medium, small. With only
        // mediumImage and smallImage set, mediumImage is returned; with none set, the result is
        // null.
        return image != null ? image : largeImage != null ? largeImage : mediumImage != null ? mediumImage : smallImage;
    }

    @Override
    public String getTitle() {
        // Status items without a title fall back to their statusText; with neither field set, the
        // result is null.
        return title != null ? title.toString() : statusText != null ? statusText.toString() : null;
    }

    @Override
    public String toString() {
        // The action is printed only when it is present.
        return "FeedItem2(" + type + ", " + id + ", " + sectionId + (action != null ? ", " + action : "") + ", " + title + ")";
    }
}
