package flipboard.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import flipboard.activities.FirstRunActivity;
import flipboard.app.R;

/**
 * Told once the user is done picking categories: the sections are being built. Its button ends the
 * first run.
 */
public final class BuildingDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener {
    final FirstRunActivity activity;

    public BuildingDialog(FirstRunActivity activity) {
        super(activity);
        this.activity = activity;
        setTitle(R.string.first_run_building_title);
        setMessage(R.string.first_run_building_message);
        setCancelable(false);
        setPositiveButton(R.string.ok, this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
