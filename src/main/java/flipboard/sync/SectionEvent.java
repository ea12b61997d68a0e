/*
 * Kinds of notification a Section posts to observers through postEvent.
 */
package flipboard.sync;

public enum SectionEvent {
    IN_PROGRESS,
    NEW_TOC_ITEM,
    RELOGIN,
    END_UPDATE,
    EXCEPTION
}
