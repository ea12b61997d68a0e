package flipboard.activities;

/**
 * The state of the reply on its way from the social card: 1 while it is sent, -1 once it failed. A
 * failed reply's text goes back into the empty input, so it can be sent again.
 */
final class SocialCardReplyPager implements Runnable {
    final SocialCardActivity activity;
    volatile int state;
    volatile String text;

    SocialCardReplyPager(SocialCardActivity activity) {
        this.activity = activity;
    }

    void send(String text) {
        this.text = text;
        state = 1;
    }

    /** Any thread. */
    void setState(int state) {
        this.state = state;
        if (state < 0) {
            activity.appManager.post(this);
        }
    }

    @Override
    public void run() {
        if (activity.input.getText().length() == 0) {
            activity.input.setText(text);
            activity.input.setSelection(text.length());
        }
    }
}
