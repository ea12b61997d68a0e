package flipboard.widget;

import flipboard.util.Observer;

final class PendingUpdateListener
        implements Observer {
    final FlipboardWidgetManager widgetManager;

    PendingUpdateListener(FlipboardWidgetManager widgetmanager) {
        super();
        widgetManager = widgetmanager;
    }

    @Override
    public final void onEvent(Object sender, Object event, Object arg) {
        // event must be a non-null Boolean; clearing offline means one send per offline period.
        if (((Boolean) event).booleanValue() && widgetManager.offline) {
            widgetManager.offline = false;
            widgetManager.sendUpdates(true);
        }
    }
}
