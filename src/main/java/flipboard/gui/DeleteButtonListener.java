/*
 * Delete button on a contents tile. In edit mode, while the app is not busy, it gives haptic
 * feedback, reports the removal request to the tracker and shows a confirm dialog. Its buttons go
 * to DeleteConfirmListener and DeleteCancelListener.
 */
package flipboard.gui;

import android.app.AlertDialog;
import android.view.HapticFeedbackConstants;
import android.view.View;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.json.InternedString;
import flipboard.sync.Account;
import flipboard.sync.AppState;
import flipboard.util.Strings;

final class DeleteButtonListener implements View.OnClickListener {
    final TileContainer container;

    DeleteButtonListener(TileContainer tileContainer) {
        this.container = tileContainer;
    }

    @Override
    public final void onClick(View view) {
        // Acts only in edit mode and while the app is not busy.
        if (!AppState.instance.isBusy() && container.page.tocView.isEditing()) {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            // The removal request is reported before the user answers the dialog.
            TOCPage.tracker.onRemoveRequested(container.section);
            AppState appState = AppState.instance;
            // The store returns an account only for a section of a linked service. Null means a
            // plain section.
            Account account = appState.getSectionStore().getAccount(container.section.sectionId);
            AlertDialog.Builder ab = new AlertDialog.Builder(container.getContext())
                    .setTitle(container.getContext().getString(R.string.removeSectionTitle));
            // A section of a linked service names the service, any other section its own title.
            if (account != null) {
                // The username is turned into the key of the service's feed section, whose
                // displayName fills the message's placeholder.
                ab.setMessage(Strings.format(container.getContext().getString(R.string.removeSectionMessage), appState.getFeedSection(InternedString.fromUsername(account.username)).displayName));
            } else {
                ab.setMessage(Strings.format(container.getContext().getString(R.string.toc_remove_section), container.section.getTitle(container.getContext())));
            }
            ab.setPositiveButton(R.string.removeSectionPositive, new DeleteConfirmListener(this));
            ab.setNegativeButton(R.string.removeSectionNegative, new DeleteCancelListener(this));
            ((FlipboardActivity) container.getContext()).showDialogSafely(ab);
        }
    }
}
