/*
 * Builds the action rows of the account page and carries out a row's action when it is tapped.
 * accountRows picks the sign-in or the log-out row from the store's signed-in state, then always
 * adds the cache row. handleAction reads the row's action code and starts the login screen, asks
 * the page to log out, or clears the cached items and shows a message.
 */
package flipboard.gui;

import android.content.Context;
import android.content.Intent;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.LoginActivity;
import flipboard.app.R;
import flipboard.model.FeedItem;
import flipboard.sync.AppState;

import java.util.ArrayList;
import java.util.List;

/**
 * A drawer row (type 9) that runs an action of the user's own account: sign in, log out, clear the
 * cached articles.
 */
public class ItemActionHandler extends FeedItem {
    /**
     * Action codes; any value other than SIGN_IN and LOG_OUT falls into the cache branch of
     * handleAction.
     */
    static final int SIGN_IN = 0, LOG_OUT = 1, CLEAR_CACHE = 2;
    final ContentDrawerView page;
    final int action;

    ItemActionHandler(ContentDrawerView page, int action, int label) {
        this.page = page;
        this.action = action;
        this.title = flipboard.json.InternedString.of(page.getContext().getString(label));
    }

    /** The rows of the account page: sign in or log out, then clear the cache. */
    static List accountRows(ContentDrawerView page) {
        List rows = new ArrayList();
        // Only one of the two account rows is added, chosen when the rows are built.
        if (AppState.instance.getSectionStore().isSignedIn()) {
            rows.add(new ItemActionHandler(page, LOG_OUT, R.string.drawer_log_out));
        } else {
            rows.add(new ItemActionHandler(page, SIGN_IN, R.string.drawer_sign_in));
        }
        rows.add(new ItemActionHandler(page, CLEAR_CACHE, R.string.drawer_clear_cache));
        return rows;
    }

    @Override
    public int getType() {
        return 9;
    }

    public void handleAction() {
        Context context = page.getContext();
        switch (action) {
        case SIGN_IN:
            context.startActivity(new Intent(context, LoginActivity.class));
            break;
        case LOG_OUT:
            page.logout();
            break;
        default:
            ContentDrawerView.clearCache("items");
            // The cast requires the page's context to be a FlipboardActivity; any other context
            // throws ClassCastException.
            MessageHelper.showMessage((FlipboardActivity) context, context.getString(R.string.drawer_cache_cleared));
        }
    }
}
