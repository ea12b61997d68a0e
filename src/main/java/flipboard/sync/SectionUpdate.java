/*
 * Holds one section's part in a feed update: the section, its starting point and its listener are
 * fixed by the constructor, while updateTime and itemCount are plain mutable fields that start at
 * zero.
 */
package flipboard.sync;

/**
 * One section inside a FeedUpdateTask: where to start, who hears of the items, and how it went.
 */
final class SectionUpdate {
    final Section section;
    /** the oid to continue after, or null for a refresh. */
    final String maxOid;
    final ItemListener listener;
    /** ms from the task's start until the section completed; 0 while not complete. */
    long updateTime;
    int itemCount;

    SectionUpdate(Section section, String maxOid, ItemListener listener) {
        this.section = section;
        this.maxOid = maxOid;
        this.listener = listener;
    }
}
