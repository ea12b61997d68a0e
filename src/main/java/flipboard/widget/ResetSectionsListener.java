/*
 * Handles a sections reset by moving the widget manager's observer registration to the default
 * section, resetting it, sending updates and scheduling the next refresh based on how many updates
 * went out and on login state.
 */
package flipboard.widget;

import flipboard.sync.AppState;
import flipboard.sync.ContentDrawerEvent;
import flipboard.util.Observer;

final class ResetSectionsListener
        implements Observer {
    final FlipboardWidgetManager widgetManager;

    ResetSectionsListener(FlipboardWidgetManager widgetmanager) {
        super();
        widgetManager = widgetmanager;
    }

    @Override
    public final void onEvent(Object sender, Object event, Object arg) {
        // Only reset events act here.
        if (event == ContentDrawerEvent.RESET_SECTIONS) {
            // Detach from the old section before replacing it so only the default section stays
            // attached.
            widgetManager.currentSection.removeObserver(widgetManager);
            widgetManager.currentSection = AppState.instance.getSectionStore().getDefaultSection();
            widgetManager.currentSection.addObserver(widgetManager);
            widgetManager.reset();
            // When no updates went out, scheduling gets -1.
            if (widgetManager.sendUpdates(true) > 0) {
                long interval = widgetManager.getUpdateInterval();
                if (interval < 0L) {
                    // four hours in milliseconds
                    interval = 0xdbba00L;
                }
                // Logged-out users also get -1, whatever the interval.
                if (!FlipboardWidgetManager.isLoggedIn()) {
                    interval = -1L;
                }
                widgetManager.scheduleUpdates(interval, false);
                return;
            }
            widgetManager.scheduleUpdates(-1L, false);
        }
    }
}
