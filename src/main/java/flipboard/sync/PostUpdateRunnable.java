/*
 * When run as the TOC-change callback for cover stories, it tells the shared AppState instance
 * that cover stories were updated.
 */
package flipboard.sync;

final class PostUpdateRunnable implements Runnable {
    final SectionUpdateListener listener;

    PostUpdateRunnable(SectionUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        AppState.instance.onCoverStoriesUpdated();
    }
}
