/*
 * Maps the label of the tapped debug-dialog entry to one action by comparing its text, runs it,
 * and reports the returned summary both to the "debug" log and as a toast. Any exception from an
 * action becomes the reported text instead, so a failing dump still answers the tap. Two recursive
 * helpers walk the view tree and the cache directory, logging each node as they go. The labels in
 * items must match the strings tested in run exactly, or the entry falls through to "unknown
 * option".
 */
package flipboard.activities;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;

import flipboard.gui.MessageHelper;
import flipboard.io.Analytics;
import flipboard.io.NetworkState;
import flipboard.io.UsageManager;
import flipboard.util.Log;

/**
 * Runs the entry of the debug dialog (FlipboardActivity.onCreateDialog 0) that was picked. The
 * dumps go to the "debug" log; a short message tells what was done.
 */
final class DebugOptionsListener implements DialogInterface.OnClickListener {
    static final Log log = Log.get("debug");
    final FlipboardActivity activity;
    final CharSequence[] items;

    DebugOptionsListener(FlipboardActivity activity, CharSequence[] items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The label text chooses the action, so the entry's position in the dialog does not
        // matter.
        String option = items[which].toString();
        String result;
        try {
            // Any failure, such as an I/O error from the heap dump, is logged with its stack and
            // shown as its toString in place of a result.
            result = run(option);
        } catch (Exception e) {
            log.error(e);
            result = e.toString();
        }
        log.info("%s: %s", option, result);
        MessageHelper.showToast(activity, option + ": " + result);
    }

    private String run(String option) throws Exception {
        Runtime rt = Runtime.getRuntime();
        if (option.equals("Dump memory to sd")) {
            File dir = activity.getExternalFilesDir(null);
            // Falls back to the internal cache directory when getExternalFilesDir returns null, as
            // it does when external storage is unavailable.
            File file = new File(dir != null ? dir : activity.getCacheDir(), "memory.hprof");
            android.os.Debug.dumpHprofData(file.getAbsolutePath());
            return file.getAbsolutePath();
        } else if (option.equals("Dump Views") || option.equals("Dump Bitmaps")) {
            int[] count = new int[2];
            // count[0] collects views and count[1] collects bitmap bytes across the recursion;
            // "Dump Bitmaps" logs only views holding a bitmap but still counts every view.
            dumpViews(activity.getContentView(), "", option.equals("Dump Views"), count);
            return count[0] + " views, " + count[1] + " bitmap bytes";
        } else if (option.equals("Garbage Collect") || option.equals("Purge Bitmaps")) {
            // Used heap before and after the collection, in bytes; e.g. 12,582,912 before and
            // 9,437,184 after reports "3072 KB freed", and the figure is negative if the heap grew
            // meanwhile.
            long before = rt.totalMemory() - rt.freeMemory();
            System.gc();
            return (before - (rt.totalMemory() - rt.freeMemory())) / 1024 + " KB freed";
        } else if (option.equals("Dump Downloads") || option.equals("Purge Downloads")) {
            // Only labels starting with "Purge" delete the files; the dump variant just lists
            // them.
            return files(activity.getCacheDir(), option.startsWith("Purge"));
        } else if (option.equals("Dump Network")) {
            return "connected " + NetworkState.instance.isConnected() + ", location override " + NetworkState.config.locationOverride;
        } else if (option.equals("Test Search")) {
            activity.onSearchRequested();
            return "search opened";
        } else if (option.equals("Dump Sections")) {
            int n = 0;
            for (Object section : activity.appManager.getSectionStore().sections) {
                log.info("section %s: %s", n++, section);
            }
            return n + " sections";
        } else if (option.equals("Dump Usage")) {
            return UsageManager.instance.sessionCount + " sessions, the last started at " + UsageManager.instance.sessionStart;
        } else if (option.equals("Purge Usage")) {
            // Both counters are reset under the instance's monitor, so code locking the same
            // instance never sees one reset and the other not.
            synchronized (UsageManager.instance) {
                UsageManager.instance.sessionCount = 0;
                UsageManager.instance.sessionStart = 0;
            }
            return "usage cleared";
        } else if (option.equals("Upload Usage")) {
            // Sends the current counters as a "usage" analytics event without changing them.
            new Analytics("usage").set("count", UsageManager.instance.sessionCount).set("sessionStart", UsageManager.instance.sessionStart).submit();
            return "usage sent";
        } else if (option.equals("Dump gl")) {
            View view = activity.getContentView();
            // Heap use is reported as used over the maximum the VM allows, both in KB.
            return "hardware accelerated " + (view != null && view.isHardwareAccelerated()) + ", memory "
                    + (rt.totalMemory() - rt.freeMemory()) / 1024 + " of " + rt.maxMemory() / 1024 + " KB";
        }
        return "unknown option";
    }

    /** Logs the tree under view (every view, or only the bitmaps), counting views and bitmap bytes. */
    private static void dumpViews(View view, String indent, boolean all, int[] count) {
        // A null root, e.g. when there is no content view, leaves the counts at zero.
        if (view == null) {
            return;
        }
        count[0]++;
        Bitmap bitmap = null;
        // Only an ImageView whose drawable is a BitmapDrawable adds bytes; other drawables count
        // as plain views.
        if (view instanceof ImageView) {
            Drawable d = ((ImageView) view).getDrawable();
            if (d instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) d).getBitmap();
            }
        }
        if (bitmap != null) {
            count[1] += bitmap.getByteCount();
        }
        if (all || bitmap != null) {
            log.info("%s%s %sx%s%s", indent, view.getClass().getName(), view.getWidth(), view.getHeight(),
                    bitmap == null ? "" : " bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children are logged two spaces deeper than their parent.
                dumpViews(group.getChildAt(i), indent + "  ", all, count);
            }
        }
    }

    /** Logs (and with purge deletes) the files under dir; returns their count and size. */
    private static String files(File dir, boolean purge) {
        int n = 0;
        long bytes = 0;
        // listFiles returns null for a missing or unreadable directory, which leaves the counts at
        // zero.
        File[] list = dir == null ? null : dir.listFiles();
        if (list != null) {
            for (File f : list) {
                if (f.isDirectory()) {
                    // Subdirectories are walked with the same purge flag, so their files are
                    // logged and, when purging, deleted too.
                    files(f, purge);
                    continue;
                }
                n++;
                bytes += f.length();
                log.info("%s %s bytes", f.getAbsolutePath(), f.length());
                if (purge) {
                    f.delete();
                }
            }
        }
        // For example three files of 1024, 2048 and 512 bytes give "3 files, 3 KB", as 3584 / 1024
        // truncates to 3.
        return n + " files, " + bytes / 1024 + " KB" + (purge ? " deleted" : "");
    }
}
