package flipboard.activities;

/**
 * What a dialog keeps of the screen that opened it (NoOpDialog's host).
 */
interface ActivityHost {
}
