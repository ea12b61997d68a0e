/*
 * Keeps the text of the last reply sent from the social card and restores it after a failure. send
 * stores the text; a negative state posts run to the main thread, where the text returns to the
 * input if the input is empty.
 */
package flipboard.activities;

/**
 * The reply on its way from the social card. A failed reply (state -1) has its text put back into
 * the empty input, so it can be sent again.
 */
final class SocialCardReplyPager implements Runnable {
    final SocialCardActivity activity;
    /**
     * Set on the main thread and read when a failure is handled.
     */
    volatile String text;

    SocialCardReplyPager(SocialCardActivity activity) {
        this.activity = activity;
    }

    void send(String text) {
        this.text = text;
    }

    /** Any thread. */
    void setState(int state) {
        // Only negative states act; any other state is ignored.
        if (state < 0) {
            activity.appManager.post(this);
        }
    }

    @Override
    public void run() {
        // Refills only an empty input, so a new draft typed meanwhile is not overwritten, and puts
        // the cursor at the end.
        if (activity.input.getText().length() == 0) {
            activity.input.setText(text);
            activity.input.setSelection(text.length());
        }
    }
}
