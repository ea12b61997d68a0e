/*
 * Translates sync events from an observed account into content-drawer events on the owner's event
 * bus; only section changes, account additions and account removals are forwarded.
 */
package flipboard.sync;

import flipboard.util.Observer;

final class AccountEventListener implements Observer {
    final AppState owner;
    
    AccountEventListener(AppState owner) {
        this.owner = owner;
    }

    @Override
    public final void onEvent(Object account, Object event, Object eventParam) {
        // The event is cast without a check, so any other type throws ClassCastException; add and
        // remove pass eventParam on, section changes send null.
        switch ((SyncEvent) event) {
            case SECTIONS_CHANGED:
                owner.eventBus.postEvent(ContentDrawerEvent.SECTIONS_CHANGED, null);
                break;

            case ACCOUNT_ADDED:
                owner.eventBus.postEvent(ContentDrawerEvent.ADD_ACCOUNT, eventParam);
                break;

            case ACCOUNT_REMOVED:
                owner.eventBus.postEvent(ContentDrawerEvent.REMOVE_ACCOUNT, eventParam);
                break;

            default:
                break;
        }
    }
}
