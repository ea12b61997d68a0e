/*
 * Renders each home-screen widget from an item picked out of the current section. onUpdate queues
 * one WidgetUpdateTask per widget id on AppState's background runner. Each task calls
 * updateWidget, which asks FlipboardWidgetManager for the section and an item. It then blocks in
 * loadImages until the item and author images load or time out, crops and scales the picture, and
 * binds it with the title, byline and time into a RemoteViews. Subclasses supply the full and
 * compact layouts and the night-mode and title flags, while refreshRequested and lastUpdateTime
 * are instance state shared by onReceive and the queued updates.
 */
package flipboard.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;
import android.widget.RemoteViews;

import flipboard.io.Analytics;
import flipboard.io.CachedImage;
import flipboard.io.LoadRequest;
import flipboard.io.LoaderRegistry;
import flipboard.io.NetworkState;
import flipboard.activities.TOCActivity;
import flipboard.app.R;
import flipboard.json.InternedString;
import flipboard.model.FeedItem2;
import flipboard.sync.AppState;
import flipboard.sync.Section;
import flipboard.util.AnimationUtil;
import flipboard.util.Log;
import flipboard.util.UrlUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class FlipboardWidget extends AppWidgetProvider {
    static Log log = Log.get("widget");

    /**
     * Time of the last update that showed the progress spinner; updateWidget compares it against a
     * twelve-hour window.
     */
    long lastUpdateTime;
    /**
     * Set by onReceive from the "refresh" extra. Each WidgetUpdateTask reads it when it runs, not
     * when it is queued, so a later broadcast to this instance changes what a still-queued task
     * sees.
     */
    boolean refreshRequested;

    public FlipboardWidget() {
        // Starts five hours back, so the twelve-hour staleness test in updateWidget stays false
        // until this instance has gone seven more hours without a refresh.
        lastUpdateTime = System.currentTimeMillis() - (5 * 60 * 60 * 1000);
    }

    @Override public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override public void onUpdate(Context context, final AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final FlipboardWidgetManager widgetManager = FlipboardWidgetManager.getInstance(context);

        for (int i = 0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];
            // Each id gets its own background task; updateWidget is synchronized, so tasks on one
            // provider instance run one at a time even when queued together.
            AppState.instance.runInBackground(new WidgetUpdateTask(this, context, appWidgetManager, widgetManager, appWidgetId));
        }
    }

    @Override public void onReceive(Context context, Intent intent) {
        // Refresh intents built below use ACTION_APPWIDGET_UPDATE plus a time suffix, so each
        // PendingIntent stays distinct, since PendingIntent matching ignores extras. A prefix
        // match catches them and the action is reset so the base class dispatches them to
        // onUpdate.
        if (intent.getAction().startsWith(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            // Only the literal "true" counts; plain update broadcasts, such as those from
            // sendUpdates, set the flag back to false.
            refreshRequested = "true".equals(intent.getStringExtra("refresh"));

            if (refreshRequested) {
                // A tap on refresh also opens the widget configuration screen when no update
                // interval has been stored.
                FlipboardWidgetManager.getInstance(context).openConfigIfNeeded();
            }
        }
        super.onReceive(context, intent);
    }

    @Override public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Full layout for an item; the code below sets its title, subtitle, time, image, overlay,
     * author image, refresh and progress views.
     */
    abstract RemoteViews createLayout(Context context);

    /**
     * Layout for the placeholder shown when logged out or when no item is available;
     * buildPlaceholderViews wires its widget and widget_refresh views.
     */
    abstract RemoteViews createCompactLayout(Context context);

    /**
     * Selects the night variants of the overlay drawables.
     */
    abstract boolean isNightMode();

    /**
     * When true, a title equal to the source excerpt moves to the subtitle line and the title line
     * is cleared.
     */
    abstract boolean isTitleRedundant();

    final synchronized void updateWidget(Context context, AppWidgetManager appWidgetManager, FlipboardWidgetManager widgetManager, int appWidgetId, boolean widgetRefreshRequested) {
        Analytics analytics = new Analytics("appwidget");
        try {
            // Logged-out users get the compact placeholder, whose refresh tap comes back through
            // onReceive.
            if (!FlipboardWidgetManager.isLoggedIn()) {
                appWidgetManager.updateAppWidget(appWidgetId, buildPlaceholderViews(context, appWidgetId));
                return;
            }

            // Without an explicit request, a refresh still counts once lastUpdateTime is over
            // twelve hours old. An explicit request stamps lastRefreshTime, which makes
            // sendUpdates(false) return -1 for the next minute.
            if (!widgetRefreshRequested) {
                widgetRefreshRequested = lastUpdateTime < (System.currentTimeMillis() - (12 * 60 * 60 * 1000));
            } else {
                widgetManager.lastRefreshTime = System.currentTimeMillis();
            }

            Section section;

            // getCurrentSection may remove an empty section from the store and trims the shown-id
            // history, but it returns the same object, so hasItems below decides.
            section = widgetManager.getCurrentSection();

            if (section != null && section.hasItems()) {
                // pickItem records the item as shown; null means nothing unused and usable
                // remained after its retry pass.
                final FeedItem2 item = widgetManager.pickItem(section);
                if (item != null) {
                    if (widgetRefreshRequested) {
                        // During a refresh, a bare layout with the spinner in place of the refresh
                        // button is pushed before the slow image loads; the final layout below
                        // swaps the two visibilities back.
                        RemoteViews views = createLayout(context);
                        views.setViewVisibility(R.id.widget_refresh, View.INVISIBLE);
                        views.setViewVisibility(R.id.widget_progress, View.VISIBLE);
                        appWidgetManager.updateAppWidget(appWidgetId, views);
                    }

                    if (widgetRefreshRequested) {
                        AppState.instance.getSectionStore().setLoading(false);
                        // Stamped only on refreshes, which resets the twelve-hour staleness
                        // window.
                        lastUpdateTime = System.currentTimeMillis();
                    }

                    // Keys are image URLs whose values stay null until loadImages fills them in. A
                    // URL that fails or times out stays null, and the views fall back to the
                    // placeholder.
                    Map<String, CachedImage> images = new HashMap<String, CachedImage>();
                    InternedString itemImage = null;
                    FeedItem2 source = null;
                    InternedString authorImage = null;
                    if (item != null) {
                        // The first reshare, when present, supplies the author image and the
                        // "Shared by" time line in place of the item's own.
                        if (item.reshares != null && item.reshares.size() > 0) {
                            source = item.reshares.get(0);
                        }
                        itemImage = FlipboardWidgetManager.getImageKey(item);
                        if (item.author != null) {
                            authorImage = item.authorImage;
                        }
                        if (source != null) {
                            authorImage = source.authorImage;
                        }

                        if (itemImage != null) {
                            // Equal item and author URLs share one entry, so one load serves both.
                            images.put(itemImage.toString(), null);
                        }
                        if (authorImage != null) {
                            images.put(authorImage.toString(), null);
                        }
                    }
                    // Blocks this background thread for up to twenty seconds, less when every load
                    // settles or the device goes offline.
                    loadImages(images);
                    try {
                        RemoteViews views = createLayout(context);
                        if (item != null) {
                            views.setTextViewText(R.id.widget_title, item.title == null ? "" : item.title.toString());

                            if (itemImage != null && images.get(itemImage.toString()) != null) {
                                CachedImage image = images.get(itemImage.toString());
                                PointF focus = null;

                                // focus data reads "focus-<x>-<y>", normalized here by the image size
                                if (item.focusData != null) {
                                    InternedString focusData = item.focusData;
                                    int start = focusData.indexOf("focus-");
                                    if (start >= 0) {
                                        int mid = focusData.indexOf('-', start + 6);
                                        int end = focusData.indexOf(',', mid + 1);
                                        // Example: "focus-300-200" on a 600 by 400 image gives
                                        // (0.5, 0.5). With no comma after the y value, y runs to
                                        // the end of the string.
                                        float x = focusData.substring(start + 6, mid).toFloat();
                                        float y = focusData.substring(mid + 1, end < 0 ? focusData.length() : end).toFloat();
                                        float width = item.imageWidth;
                                        float height = item.imageHeight;
                                        x /= width;
                                        y /= height;
                                        focus = new PointF(x, y);
                                    }
                                }
                                if (focus != null) {
                                    int STD_WIDGET_HEIGHT = 400;

                                    // Landscape images taller than 400 pixels are cut to a
                                    // height-by-height square centred on the focus x and clamped
                                    // inside the image. For 800 by 500 with focus x 0.5, 400 minus
                                    // 250 gives x 150, which lies within 0 to 300, so columns 150
                                    // to 650 are kept.
                                    if (image.getWidth() > image.getHeight() && image.getHeight() > STD_WIDGET_HEIGHT) {
                                        // crop horizontally
                                        float focusPos = focus.x * image.getWidth();
                                        int x = (int)(focusPos - (image.getHeight()) / 2);
                                        x = Math.max(0, Math.min(x, image.getWidth() - image.getHeight()));
                                        image = image.crop(new Rect(x, 0, x + image.getHeight(), image.getHeight()), 1.0f);
                                        // The crop is stored under the same key, so the author
                                        // lookup and the release in the finally block see it.
                                        images.put(itemImage.toString(), image);
                                    } else if (image.getWidth() < image.getHeight() && image.getWidth() > STD_WIDGET_HEIGHT) {
                                        // crop vertically
                                        float focusPos = focus.y * image.getHeight();
                                        // Portrait images wider than 400 pixels are cut the same
                                        // way along y, keeping a width-by-width square clamped to
                                        // 0 through height minus width.
                                        int y = (int)(focusPos - (image.getWidth()) / 2);
                                        y = Math.max(0, Math.min(y, image.getHeight() - image.getWidth()));
                                        image = image.crop(new Rect(0, y, image.getWidth(), y + image.getWidth()), 1.0f);
                                        images.put(itemImage.toString(), image);
                                    }

                                }
                                Bitmap bitmap = image.getBitmap();
                                if (bitmap != null) {
                                    // scale down bitmaps larger than maxsize bytes
                                    int maxsize = 400 * 1000;
                                    int bytesPerPixel = AnimationUtil.bytesPerPixel(bitmap.getConfig());
                                    if (bitmap.getWidth() * bitmap.getHeight() * bytesPerPixel > maxsize) {
                                        // The factor is the square root of the byte ratio, so both
                                        // sides shrink equally and the result lands just under the
                                        // limit. For 500 by 500 at 4 bytes per pixel, 1,000,000
                                        // bytes gives a factor of about 1.58, which yields 316 by
                                        // 316, or 399,424 bytes.
                                        double factor = Math.sqrt(bitmap.getWidth() * bitmap.getHeight() * bytesPerPixel) / Math.sqrt(maxsize);
                                        int newWidth = (int)(bitmap.getWidth() / factor);
                                        int newHeight = (int)(bitmap.getHeight() / factor);
                                        bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
                                    }

                                    views.setImageViewBitmap(R.id.widget_image, bitmap);
                                    float aspect = image.getAspectRatio();
                                    // An aspect ratio above 0.7 selects the high-aspect overlay,
                                    // and anything else the low-aspect one; each has a night
                                    // variant.
                                    if (aspect > 0.7f) {
                                        views.setImageViewResource(R.id.widget_image_overlay, isNightMode() ? R.drawable.overlay_high_aspect_night : R.drawable.overlay_high_aspect);
                                    } else {
                                        views.setImageViewResource(R.id.widget_image_overlay, isNightMode() ? R.drawable.overlay_low_aspect_night : R.drawable.overlay_low_aspect);
                                    }
                                } else {
                                    // A loaded image without a bitmap gets the same placeholder
                                    // and no-image overlay as an image that never loaded.
                                    views.setImageViewResource(R.id.widget_image_overlay, isNightMode() ? R.drawable.overlay_no_image_night : R.drawable.overlay_no_image);
                                    views.setImageViewResource(R.id.widget_image, R.drawable.image_placeholder);
                                }
                            } else {
                                views.setImageViewResource(R.id.widget_image_overlay, isNightMode() ? R.drawable.overlay_no_image_night : R.drawable.overlay_no_image);
                                views.setImageViewResource(R.id.widget_image, R.drawable.image_placeholder);
                            }

                            if (authorImage != null && images.get(authorImage.toString()) != null) {
                                // The avatar is set only when it loaded; otherwise the view keeps
                                // what the fresh layout gives it.
                                views.setImageViewBitmap(R.id.widget_author_image, images.get(authorImage.toString()).getBitmap());
                            }

                            if (item.author != null) {
                                StringBuilder builder = new StringBuilder();
                                builder.append(item.author.toString());
                                if (item.source != null) {
                                    builder.append(", ");
                                    String domain = UrlUtil.getDomain(item.source.toString());
                                    if (domain.startsWith("www.")) {
                                        domain = domain.substring(4);
                                    }
                                    builder.append(domain);
                                }
                                views.setTextViewText(R.id.widget_subtitle, builder.toString());
                                if (source != null) {
                                    builder = new StringBuilder();
                                    if (source.author != null) {
                                        builder.append("Shared by ").append(source.author.toString());
                                    } else if (source.creator != null) {
                                        builder.append("Shared by ").append(source.creator.toString());
                                    }
                                    if (builder.length() > 0) {
                                        builder.append(", ");
                                    }
                                    // Timestamps are in seconds and are scaled to milliseconds for
                                    // formatTime.
                                    builder.append(formatTime(source.timestamp * 1000L));
                                    views.setTextViewText(R.id.widget_time, builder.toString());
                                } else {
                                    views.setTextViewText(R.id.widget_time, formatTime(item.timestamp * 1000L));
                                }
                            } else {
                                // Without an author or a reshare, the item stands as its own source.
                                if (source == null) {
                                    source = item;
                                }
                                StringBuilder builder = new StringBuilder();
                                if (source.author != null) {
                                    builder.append(source.author.toString());
                                } else if (source.creator != null) {
                                    builder.append(source.creator.toString());
                                }
                                if (builder.length() > 0) {
                                    builder.append(", ");
                                }
                                builder.append(formatTime(source.timestamp * 1000L));
                                views.setTextViewText(R.id.widget_time, builder.toString());

                                // A title identical to the excerpt is shown once, in the subtitle,
                                // and only when the subclass reports it redundant.
                                if (item.title != null && item.title.equals(source.excerpt) && isTitleRedundant()) {
                                    views.setTextViewText(R.id.widget_title, "");
                                    views.setTextViewText(R.id.widget_subtitle, item.title.toString());
                                } else if (source.excerpt != null) {
                                    views.setTextViewText(R.id.widget_subtitle, source.excerpt.toString());
                                } else {
                                    views.setTextViewText(R.id.widget_subtitle, "");
                                }
                            }
                        }

                        Intent launchIntent = new Intent(context, TOCActivity.class);
                        // A per-call action keeps this intent from matching an older
                        // PendingIntent, and FLAG_CANCEL_CURRENT replaces any that does. The "sid"
                        // and "item" extras let TOCActivity open on this section and item.
                        launchIntent.setAction("launch" + System.currentTimeMillis());
                        launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        launchIntent.putExtra("sid", section.sectionId);
                        launchIntent.putExtra("item", item.id.toString());
                        views.setOnClickPendingIntent(R.id.widget, PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT));

                        // The refresh tap broadcasts back to this same provider class with
                        // "refresh" set, which onReceive turns into refreshRequested.
                        Intent refreshIntent = new Intent(context, getClass());
                        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
                        refreshIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE + System.currentTimeMillis());
                        refreshIntent.putExtra("refresh", "true");
                        views.setOnClickPendingIntent(R.id.widget_refresh, PendingIntent.getBroadcast(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT));

                        views.setViewVisibility(R.id.widget_refresh, View.VISIBLE);
                        views.setViewVisibility(R.id.widget_progress, View.INVISIBLE);
                        appWidgetManager.updateAppWidget(appWidgetId, views);
                    } finally {
                        releaseImages(images);
                    }
                    // Tracked only after the views were pushed; an exception skips it, while the
                    // outer finally still ends the analytics session.
                    analytics.track(item);
                } else {
                    // With no usable item, the compact placeholder is shown and offline records
                    // whether the network was down at this moment.
                    appWidgetManager.updateAppWidget(appWidgetId, buildPlaceholderViews(context, appWidgetId));
                    widgetManager.offline = !NetworkState.instance.isOnline();
                }
            } else {
                appWidgetManager.updateAppWidget(appWidgetId, buildPlaceholderViews(context, appWidgetId));
                widgetManager.offline = !NetworkState.instance.isOnline();
            }
        } finally {
            analytics.end();
        }
    }

    private static final SimpleDateFormat fullDateFormat = new SimpleDateFormat("EEE hh:mm a");
    private static final SimpleDateFormat shortDateFormat = new SimpleDateFormat("hh:mm a");

    /**
     * Shows weekday and time when the day of the month differs from today's, otherwise only the
     * time. The formats are shared statics and SimpleDateFormat is not thread-safe, so each use
     * holds its lock.
     */
    private static String formatTime(long time) {
        Date now = new Date();
        Date timestamp = new Date(time);
        if (now.getDate() != timestamp.getDate()) {
            synchronized (fullDateFormat) {
                return fullDateFormat.format(timestamp);
            }
        } else {
            synchronized (shortDateFormat) {
                return shortDateFormat.format(timestamp);
            }
        }
    }

    /**
     * Compact layout whose refresh button sends a refresh broadcast to this provider and whose
     * body opens TOCActivity. Unlike the full layout, its activity PendingIntent passes no flags.
     */
    private RemoteViews buildPlaceholderViews(Context context, int appWidgetId) {
        RemoteViews views = createCompactLayout(context);

        Intent launch = new Intent(context, getClass());
        launch.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
        launch.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE + System.currentTimeMillis());
        launch.putExtra("refresh", "true");
        views.setOnClickPendingIntent(R.id.widget_refresh, PendingIntent.getBroadcast(context, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT));

        Intent intent = new Intent(context, TOCActivity.class);
        intent.setAction("launch" + System.currentTimeMillis());
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
        views.setOnClickPendingIntent(R.id.widget, PendingIntent.getActivity(context, 0, intent, 0));

        return views;
    }

    private void loadImages(Map<String, CachedImage> images) {
        // One waiter is shared by every request; its pending count starts at the map size. With an
        // empty map the count is zero, and waitForLoads returns at once.
        ImageLoadWaiter listener = new ImageLoadWaiter(this, images);
        listener.setPriority(50);

        for (String url : images.keySet()) {
            LoadRequest req = LoaderRegistry.instance.load(url);
            req.addListener(listener);
        }

        listener.waitForLoads();
    }

    /**
     * Null values are URLs that never loaded, so they have nothing to release.
     */
    private static void releaseImages(Map<String, CachedImage> images) {
        for (CachedImage image : images.values()) {
            if (image != null) {
                image.release();
            }
        }
    }
}
