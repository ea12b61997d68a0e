/*
 * On each timer tick the task turns the flip by STEP. It cancels itself when the flip is no longer
 * automatic, or when advance reports the end. At the end it posts the flip to the owner's thread
 * to finish.
 */
package flipboard.gui.firstrun;

import flipboard.gui.flip.GLAnimation;

import java.util.TimerTask;

/**
 * Runs every 10 ms on the timer thread and turns the automatic flip a step further. Once the page
 * is over, the flip is ended on the main thread. It stops when the user takes hold of the page.
 */
final class FlipScrollTask extends TimerTask {
    /** A flip takes 40 steps, about 400 ms. */
    static final float STEP = (float) (Math.PI / 40);

    final AutoFlipTask autoFlipTask;
    final GLAnimation flip;

    FlipScrollTask(AutoFlipTask autoFlipTask, GLAnimation flip) {
        this.autoFlipTask = autoFlipTask;
        this.flip = flip;
    }

    @Override
    public void run() {
        if (!flip.isAutoFlip()) {
            // A press that takes hold of the flip turns automatic mode off, so the next tick
            // cancels the task without turning the flip.
            cancel();
        } else if (flip.advance(STEP)) {
            cancel();
            autoFlipTask.owner.post(flip);
        }
    }
}
