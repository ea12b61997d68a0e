/*
 * Lists the widget update intervals and checks the one now in use. A tap schedules updates at that
 * interval, refreshes every widget and finishes with RESULT_OK carrying the widget id. The array
 * holds seconds, while the widget manager works in milliseconds.
 */
package flipboard.activities;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import flipboard.app.R;
import flipboard.widget.FlipboardWidgetManager;

/**
 * Picks how often the home-screen widgets update. Started from settings, by the widget manager
 * ("configure_widget") and by the launcher when a widget is added (APPWIDGET_CONFIGURE), which
 * gets RESULT_OK with the widget id once an interval is chosen.
 */
public class WidgetConfigActivity extends FlipboardActivity implements AdapterView.OnItemClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no id extra, as when started from settings, widgetId is INVALID_APPWIDGET_ID, and
        // the result carries that value.
        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // Backing out leaves a newly added widget unconfigured.
        setResult(Activity.RESULT_CANCELED, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        intervals = getResources().getIntArray(R.array.widget_config_intervals);

        ListView list = showChoices(R.string.widget_config_title, R.array.widget_config_labels, this);
        // Milliseconds to seconds to match the array: 3600000 ms matches an entry of 3600. When
        // nothing matches, no row is checked.
        long current = FlipboardWidgetManager.getInstance(this).getUpdateInterval() / 1000;
        for (int i = 0; i < intervals.length; i++) {
            if (intervals[i] == current) {
                list.setItemChecked(i, true);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FlipboardWidgetManager widgets = FlipboardWidgetManager.getInstance(this);
        // The 1000L keeps the product in long, so 86400 s becomes 86400000 ms without int
        // overflow.
        widgets.scheduleUpdates(intervals[position] * 1000L, true);
        // A widget just added gets its first content now.
        widgets.refreshAll();
        setResult(Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        finish();
    }

    int widgetId;
    /**
     * Seconds per row, in the same order as the label array, so a click position indexes it
     * directly.
     */
    int[] intervals;
}
