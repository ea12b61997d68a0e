/*
 * Timer task that polls the app manager until the config reports loaded, then cancels only itself
 * and passes the section task to runWhenConfigLoaded.
 */
package flipboard.activities;

import java.util.TimerTask;

/**
 * Checks every 500 ms for the config. Once it is loaded, this task stops (the shared timer itself
 * is never cancelled) and hands the section task on.
 */
final class WaitForConfigTask extends TimerTask {
    final FirstRunActivity activity;
    final CreateSectionsTask task;

    WaitForConfigTask(FirstRunActivity activity, CreateSectionsTask task) {
        this.activity = activity;
        this.task = task;
    }

    @Override
    public void run() {
        if (activity.appManager.isConfigLoaded()) {
            // cancel() stops this task's later runs, so the section task is handed on once.
            cancel();
            activity.appManager.runWhenConfigLoaded(task);
        }
    }
}
