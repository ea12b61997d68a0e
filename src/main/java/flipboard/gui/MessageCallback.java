/*
 * Updates a drawer page's status text and spinner in one step, on whichever thread runs it.
 */
package flipboard.gui;

import android.view.View;

/**
 * Shows a page's status text, with the spinner while busy; a null text hides both.
 */
final class MessageCallback implements Runnable {
    final ContentDrawerView page;
    final String text;
    final boolean busy;

    MessageCallback(ContentDrawerView page, String text, boolean busy) {
        this.page = page;
        this.text = text;
        this.busy = busy;
    }

    @Override
    public final void run() {
        page.titleView.setText(text);
        page.titleView.setVisibility(text == null ? View.GONE : View.VISIBLE);
        // The spinner shows only when there is text and busy is set, so a null text hides it even
        // when busy.
        page.busyView.setVisibility(text != null && busy ? View.VISIBLE : View.GONE);
    }
}
