/*
 * Collects the sections that report END_UPDATE and reacts on the main thread. It stops observing
 * each ended section there and then asks the first-run activity to show its pending dialog. Events
 * may come from any thread, so the list of ended sections is guarded by its own lock.
 */
package flipboard.activities;

import flipboard.sync.Section;
import flipboard.sync.SectionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the sections the first run creates. When one has finished loading (or failed), the
 * building dialog is shown on the main thread; later ones find it already shown. Each section is
 * let go once it has ended.
 */
final class SectionLoadObserver implements flipboard.util.Observer, Runnable {
    final FirstRunActivity activity;
    /**
     * Senders of END_UPDATE events, shared between the event thread and the main thread; it is
     * only touched under its own lock.
     */
    private final List ended = new ArrayList();

    SectionLoadObserver(FirstRunActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onEvent(Object sender, Object event, Object arg) {
        if (event == SectionEvent.END_UPDATE) {
            synchronized (ended) {
                ended.add(sender);
            }
            // One run is posted per event, so a later run may find the list already emptied and
            // only show the dialog again.
            activity.runOnUiThread(this);
        }
    }

    @Override
    public void run() {
        // Observers are removed here on the main thread rather than in onEvent. The cast assumes
        // every END_UPDATE sender is a Section.
        synchronized (ended) {
            for (Object section : ended) {
                ((Section) section).removeObserver(this);
            }
            ended.clear();
        }
        activity.showPendingDialog();
    }
}
