/*
 * Holds the widget state shared by every widget instance in one process-wide singleton. That state
 * is the current section, a history of item ids already shown (persisted as JSON in the
 * widget_state preferences), the last refresh time and the update-interval setting.
 * FlipboardWidget pulls the section and the next item through getCurrentSection and pickItem.
 * Updates are pushed back by broadcasting ACTION_APPWIDGET_UPDATE to each placed widget when the
 * section finishes updating or when AlarmReceiver fires. scheduleUpdates arms or cancels that
 * repeating alarm and stores the interval that openConfigIfNeeded checks.
 */
package flipboard.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import flipboard.io.LoadRequest;
import flipboard.io.LoaderRegistry;
import flipboard.io.NetworkState;
import flipboard.activities.WidgetConfigActivity;
import flipboard.json.InternedString;
import flipboard.json.JsonParser;
import flipboard.json.JsonSerializer;
import flipboard.model.FeedItem2;
import flipboard.sync.AppState;
import flipboard.sync.Section;
import flipboard.sync.SectionEvent;
import flipboard.util.Log;
import flipboard.util.Observer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class FlipboardWidgetManager implements Observer {
    static Log log = Log.get("widget");
    /**
     * Created by the first getInstance call with the Context given then, and never cleared here.
     */
    static FlipboardWidgetManager instance;
    private final Context context;

    public static synchronized FlipboardWidgetManager getInstance(Context context) {
        if (instance == null) {
            instance = new FlipboardWidgetManager(context);
        }
        return instance;
    }

    /**
     * Set by FlipboardWidget when it falls back to a placeholder; true when the network was down
     * at that moment.
     */
    boolean offline;
    /**
     * Stamped by FlipboardWidget on an explicit refresh; sendUpdates(false) returns -1 for a
     * minute after it.
     */
    long lastRefreshTime;
    Section currentSection;
    private SharedPreferences prefs;
    /**
     * The list holds shown ids, oldest first, for trimming. The set also holds ids skipped as
     * unusable while online; trimming removes only listed ids, so skipped ones stay until reset.
     */
    private final List<InternedString> usedItemIds;
    private final Set<InternedString> usedIdSet;

    private FlipboardWidgetManager(Context context) {
        this.context = context;
        usedItemIds = new ArrayList<InternedString>();
        usedIdSet = new HashSet<InternedString>();
        prefs = context.getSharedPreferences("widget_state", Context.MODE_PRIVATE);
        // Restores the history written by saveUsedIds; the set starts with exactly the listed ids.
        loadUsedIds();

        // The default section is observed so onEvent can push updates to the widgets when it
        // finishes updating.
        currentSection = AppState.instance.getSectionStore().getDefaultSection();
        currentSection.addListener(this);

        AppState.instance.addListener(new ResetSectionsListener(this));
        NetworkState.instance.addListener(new PendingUpdateListener(this));
    }

    static boolean isLoggedIn() {
        return AppState.instance.getSectionStore().hasUserId();
    }

    final synchronized void reset() {
        // Clears both collections, so previously skipped ids become eligible again, and persists
        // the empty list.
        usedItemIds.clear();
        usedIdSet.clear();
        saveUsedIds();
    }


    public final void refreshAll() {
        sendUpdates(false);
    }

    /**
     * Returns -1 when throttled, otherwise the number of widgets sent an update; 0 means neither
     * widget class is placed. These broadcasts carry no "refresh" extra.
     */
    final int sendUpdates(boolean forceUpdate) {
        if (!forceUpdate && lastRefreshTime >= System.currentTimeMillis() - 60 * 1000) {
            // ignore refresh requests within a minute of the last refresh
            return -1;
        }

        int count = 0;

        Class<?>[] widgetClasses = new Class[] {
                FlipboardWidgetSmall.class, FlipboardWidgetMedium.class
        };

        for (Class<?> widgetClass : widgetClasses) {
            for (int appWidgetId : AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, widgetClass))) {
                Intent intent = new Intent(context, widgetClass);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                context.sendBroadcast(intent);
                count++;
            }
        }

        return count;
    }

    @Override
    public final void onEvent(Object sender, Object event, Object arg) {
        Section section = (Section)sender;
        SectionEvent e = (SectionEvent)event;
        // An update that reported an exception is not shown: errorSeen swallows the next
        // END_UPDATE from the current section and then clears itself.
        if (section == currentSection && e == SectionEvent.EXCEPTION) {
            errorSeen = true;
        }
        if (section == currentSection && e == SectionEvent.END_UPDATE) {
            if (errorSeen) {
                errorSeen = false;
            } else if (section.hasItems()) {
                sendUpdates(false);
            }
        }
    }

    boolean errorSeen;

    public final synchronized Section getCurrentSection() {
        // getItems loads the items not loaded yet, so only a section that is really empty goes.
        if (currentSection != null && (currentSection.getItems() == null || currentSection.items.size() == 0)) {
            AppState.instance.getSectionStore().removeSection(currentSection);
        }

        // Keeps the history bounded: above 20 ids, the oldest min(10, half) are removed. With 21
        // listed, 10 go and 11 remain.
        if (usedItemIds.size() > 20) {
            trimUsedIds(10);
        }

        return currentSection;
    }

    static InternedString getImageKey(FeedItem2 item) {
        // Prefers image, then the large, medium and small images. An album with none of these
        // descends into its first reference and tries again, and the method returns null when the
        // chain ends with no image.
        while (item.image == null) {
            if (item.largeImage != null) {
                return item.largeImage;
            } else if (item.mediumImage != null) {
                return item.mediumImage;
            } else if (item.smallImage != null) {
                return item.smallImage;
            } else if (item.type.equals("album") && item.references != null && item.references.size() > 0) {
                item = item.references.get(0);
            } else {
                break;
            }
        }
        return item.image;
    }

    private static boolean isImageCached(FeedItem2 item) {
        // Online, any item with an image key counts, since the image can still be fetched.
        // Offline, only an image the loader already holds counts, and the probe request is
        // released either way.
        InternedString image = getImageKey(item);
        if (image == null) {
            return false;
        } else {
            if (!NetworkState.instance.isOnline()) {
                LoadRequest req = LoaderRegistry.instance.load(image.toString());
                try {
                    return req.isLoaded();
                } finally {
                    req.release();
                }
            }
            return true;
        }
    }

    private void trimUsedIds(int limit) {
        if (usedItemIds.size() > 0) {
            // Removes the oldest max(1, min(limit, size / 2)) ids from both the list and the set.
            // With 3 ids and limit 5 that is 1, and a lone id is still removed. Clearing the
            // subList removes the ids from the backing list.
            List<InternedString> els = usedItemIds.subList(0, Math.max(1, Math.min(limit, usedItemIds.size() / 2)));
            for (InternedString id : els) {
                usedIdSet.remove(id);
            }
            els.clear();
            saveUsedIds();
        }
    }

    /**
     * Scans the section in order for the first unused id whose image is wide and reachable. If a
     * whole pass finds none, the oldest shown ids are trimmed and the scan runs once more, letting
     * earlier items return. Returns null after two passes or on an empty section.
     */
    public synchronized final FeedItem2 pickItem(Section section) {
        int size = section.items == null ? 0 : section.items.size();

        for (int i = 0; i < 2 && size > 0; i++) {
            for (int x = 0; x < size; x++) {
                FeedItem2 item = (FeedItem2) section.items.get(x);
                if (!usedIdSet.contains(item.id)) {
                    // Marked before the check, so a rejected item is not tested again while its id
                    // stays in the set.
                    usedIdSet.add(item.id);

                    boolean usable = false;
                    if (item.status == 0) {
                        // A width above 200 pixels is required: for an album, that of its first
                        // reference; otherwise the item's own, which must also have an image key.
                        if (item.type.equals("album") && item.references != null && item.references.size() > 0 && item.references.get(0).imageWidth > 200) {
                            usable = isImageCached(item);
                        } else if (item.imageWidth > 200 && getImageKey(item) != null && item.status == 0) {
                            usable = isImageCached(item);
                        }
                    }

                    if (usable) {
                        // Only shown items enter the persisted list, so this history survives
                        // restarts.
                        usedItemIds.add(item.id);
                        saveUsedIds();
                        return item;
                    } else if (!NetworkState.instance.isOnline()) {
                        // skipped only for want of the network: tried again once it is back
                        usedIdSet.remove(item.id);
                    }
                }
            }

            trimUsedIds(5);
        }

        return null;
    }

    private void loadUsedIds() {
        try {
            String ids = prefs.getString("used_ids", null);
            if (ids != null) {
                for (InternedString id : (List<InternedString>) new JsonParser(ids).parse()) {
                    usedItemIds.add(id);
                    usedIdSet.add(id);
                }
            }
        } catch (Throwable t) {
            // A failure is logged and leaves whatever ids were read before it, possibly none.
            Log.root.error(t);
        }
    }

    private void saveUsedIds() {
        // Only the list is written; ids skipped as unusable live in the in-memory set alone.
        // commit writes synchronously.
        String value = JsonSerializer.serialize(usedItemIds);
        prefs.edit().putString("used_ids", value).commit();
    }

    public final long getUpdateInterval() {
        // Stored in seconds; a missing key yields -1000, and a negative value means updates were
        // never configured.
        return ((long)prefs.getInt("widget_updates", -1)) * 1000;
    }

    public final void openConfigIfNeeded() {
        long intervalMillis = getUpdateInterval();
        if (intervalMillis < 0) {
            Intent configIntent = new Intent(context, WidgetConfigActivity.class);
            configIntent.setAction("configure_widget");
            // NEW_TASK is required to start an activity from a non-activity context such as this
            // receiver-held Context.
            configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(configIntent);
        }
    }

    public final void scheduleUpdates(long intervalMillis, boolean openConfig) {
        AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // The same intent and request code are used on each call, so cancel matches the alarm set
        // earlier.
        PendingIntent alarm = PendingIntent.getBroadcast(context, 0, intent, 0);
        // A positive interval fires first after one interval, then repeats inexactly on elapsed
        // time; zero or negative cancels.
        if (intervalMillis > 0) {
            manager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + intervalMillis, intervalMillis, alarm);
        } else {
            manager.cancel(alarm);
        }

        // The choice is persisted only when openConfig is true. 3,600,000 ms stores 3600; zero
        // stores 0, meaning configured without an alarm; a negative value removes the key so the
        // config screen opens on the next refresh tap.
        if (openConfig) {
            long intervalInSeconds = (intervalMillis / 1000);
            if (intervalMillis >= 0) {
                prefs.edit().putInt("widget_updates", (int)intervalInSeconds).commit();
            } else {
                prefs.edit().remove("widget_updates").commit();
            }
        }
    }

    public static class AlarmReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            FlipboardWidgetManager widgetManager = FlipboardWidgetManager.getInstance(context);
            int count = widgetManager.sendUpdates(false);
            // With no placed widgets, the alarm stops without touching the saved setting; a
            // throttled call returns -1 and keeps the alarm.
            if (count == 0) {
                widgetManager.scheduleUpdates(-1, false);
            }
        }
    }
}
