/*
 * Runs one widget's update off the caller's thread, passing updateWidget the provider, manager and
 * widget id captured when the task was queued.
 */
package flipboard.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;

final class WidgetUpdateTask implements Runnable {
    final FlipboardWidget widget;
    final Context context;
    final AppWidgetManager appWidgetManager;
    final FlipboardWidgetManager widgetManager;
    final int appWidgetId;

    WidgetUpdateTask(FlipboardWidget widget, Context context, AppWidgetManager appWidgetManager, FlipboardWidgetManager widgetManager, int appWidgetId) {
        this.widget = widget;
        this.context = context;
        this.appWidgetManager = appWidgetManager;
        this.widgetManager = widgetManager;
        this.appWidgetId = appWidgetId;
    }

    @Override public final void run() {
        // refreshRequested is read when the task runs, so it reflects the provider's latest
        // broadcast rather than the one that queued this task.
        widget.updateWidget(context, appWidgetManager, widgetManager, appWidgetId, widget.refreshRequested);
    }
}
