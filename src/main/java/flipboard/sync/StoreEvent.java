/*
 * Lists the kinds of change and parse failure that the store announces to its observers.
 */
package flipboard.sync;

/**
 * Events the content drawer model (ContentDrawerHandler) reports to its observers.
 */
public enum StoreEvent {
    TOPLEVEL_INVALIDATED,
    SECTIONS_RESET,
    SECTIONS_CHANGED,
    ACCOUNT_ADDED,
    ACCOUNT_REMOVED,
    FAIL_PARSE_SECTIONS,
    FAIL_PARSE_SERVICES
}
