/*
 * Background job that updateTocItem schedules when items are unloaded: it loads items from the
 * store, then reruns updateTocItem with the original callback.
 */
package flipboard.sync;

final class SectionRefreshTask implements Runnable {
    final Section section;
    final Runnable callback;

    SectionRefreshTask(Section section, Runnable callback) {
        this.section = section;
        this.callback = callback;
    }

    @Override
    public final void run() {
        this.section.getStore().loadItems(this.section);
        this.section.updateTocItem(this.callback);
    }
}
