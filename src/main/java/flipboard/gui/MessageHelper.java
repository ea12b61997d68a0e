/*
 * Shows toast messages for an activity. showMessage may be called off the main thread: it wraps
 * the text in a throwaway helper and posts it with runOnUiThread. Its run then passes the text to
 * the activity's own helper, which keeps the toast so it can be cancelled later.
 */
package flipboard.gui;

import android.content.Context;
import android.widget.Toast;

import flipboard.activities.FlipboardActivity;

/**
 * Short messages over the screen. Each activity reuses one helper (FlipboardActivity.messageHelper),
 * so a new message replaces the one still showing.
 */
public final class MessageHelper implements Runnable {
    final FlipboardActivity activity;
    /** Put before the text, '\0' for none. */
    final char prefix;
    private String pending;
    private Toast toast;

    public MessageHelper(FlipboardActivity activity, char prefix) {
        this.activity = activity;
        this.prefix = prefix;
    }

    /**
     * Main thread only.
     */
    public void show(String text) {
        // With a prefix, the text becomes the prefix, a space, then the text: prefix '*' and
        // "Saved" give "* Saved".
        toast = Toast.makeText(activity, prefix == '\0' ? text : prefix + " " + text, Toast.LENGTH_LONG);
        toast.show();
    }

    public void cancel() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    @Override
    public void run() {
        activity.messageHelper().show(pending);
    }

    /**
     * May be called from any thread; the message is shown on the main thread.
     */
    public static void showMessage(FlipboardActivity activity, String text) {
        MessageHelper task = new MessageHelper(activity, '\0');
        // The text stays in the throwaway helper only until run hands it to the activity's helper.
        task.pending = text;
        activity.runOnUiThread(task);
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
