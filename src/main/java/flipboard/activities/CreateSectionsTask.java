/*
 * Runnable that calls the static FirstRunActivity.createSections with its activity, for whoever
 * posts it later.
 */
package flipboard.activities;

/**
 * Creates the picked sections once the config is loaded.
 */
final class CreateSectionsTask implements Runnable {
    final FirstRunActivity activity;

    CreateSectionsTask(FirstRunActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        FirstRunActivity.createSections(activity);
    }
}
