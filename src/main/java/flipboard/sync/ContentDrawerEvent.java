/*
 * Kinds of content-drawer change posted on the app event bus.
 */
package flipboard.sync;

/**
 * Events on the app's event bus (AppState.eventBus) for the content drawer.
 */
public enum ContentDrawerEvent {
    SECTIONS_CHANGED,
    ADD_ACCOUNT,
    REMOVE_ACCOUNT,
    RESET_SECTIONS
}
