/*
 * The constructor sets the activity's dialog; run, whenever it is posted, turns off the
 * first-launch preference.
 */
package flipboard.activities;

/**
 * Made when the user is done picking categories. It builds the dialog that is shown once the
 * sections are on their way (or at once when nothing can be built), and marks the first run as
 * done so that it is not offered again.
 */
final class FirstRunPrepareTask implements Runnable {
    final FirstRunActivity activity;

    FirstRunPrepareTask(FirstRunActivity activity) {
        this.activity = activity;
        // Built here, on the main thread, so that the dialog is there for showPendingDialog right
        // after this task is posted.
        activity.dialog = new flipboard.gui.BuildingDialog(activity);
    }

    @Override
    public void run() {
        // commit writes the preference synchronously, so the flag is stored when run returns.
        activity.prefs.edit().putBoolean("do_first_launch", false).commit();
    }
}
