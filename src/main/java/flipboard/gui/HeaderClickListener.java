/*
 * Handles a tap on the header by asking the app state for the section stored under one fixed key
 * and having the owning drawer page open it.
 */
package flipboard.gui;

import android.view.View;

import flipboard.model.FeedSection;
import flipboard.sync.AppState;

/**
 * The header of the first drawer page: opens the page of the user's own account.
 */
final class HeaderClickListener implements View.OnClickListener {
    final ContentDrawerView page;

    HeaderClickListener(ContentDrawerView page) {
        this.page = page;
    }

    @Override
    public final void onClick(View v) {
        FeedSection own = AppState.instance.getFeedSection("flipboard");
        // When the app state has no such section yet, the tap does nothing.
        if (own != null) {
            page.openItem(own, v.getContext(), true, 0, false);
        }
    }
}
