/*
 * Non-cancellable message dialog for the first run. Back cannot dismiss it, so its OK button,
 * which finishes the first-run activity, is the only way out.
 */
package flipboard.gui;

import flipboard.activities.FirstRunActivity;
import flipboard.app.R;

/**
 * Told once the user is done picking categories: the sections are being built. Its button ends the
 * first run.
 */
public final class BuildingDialog extends BaseDialog {
    final FirstRunActivity activity;

    public BuildingDialog(FirstRunActivity activity) {
        super(activity, R.string.first_run_building_message);
        this.activity = activity;
        setTitle(R.string.first_run_building_title);
        setCancelable(false);
    }

    @Override
    public void onAction() {
        activity.finish();
    }
}
