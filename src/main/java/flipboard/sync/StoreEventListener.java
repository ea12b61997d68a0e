/*
 * Rebuilds the handler's guide section and services menu in response to content drawer events and
 * reposts them as store events, always holding the section list's lock. RESET_SECTIONS and
 * SECTIONS_CHANGED also clear refreshQueued so SyncRunnable may publish again; unlisted events are
 * ignored.
 */
package flipboard.sync;

import flipboard.util.Observer;

final class StoreEventListener implements Observer {
	final ContentDrawerHandler handler;

	StoreEventListener(ContentDrawerHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onEvent(Object sender, Object event, Object arg) {
		switch ((ContentDrawerEvent) event) {
		case RESET_SECTIONS:
			synchronized (handler.sections) {
				handler.refreshQueued = false;
				if (handler.guideSection.children != null) {
					handler.guideSection.children.clear();
				}
				// A reset installs a new children list, whereas SECTIONS_CHANGED refills the
				// existing one, so holders of the old list see only the latter change.
				handler.guideSection.children = handler.buildSectionItems();
				if (handler.rootSection != null) {
					handler.initServicesMenu(handler.rootSection.items);
				}
				handler.observers.postEvent(StoreEvent.SECTIONS_RESET, null);
			}
			return;
		case SECTIONS_CHANGED:
			// Falls through to the shared rebuild after the switch.
			break;
		case ADD_ACCOUNT:
			synchronized (handler.sections) {
				handler.initServicesMenu(handler.rootSection.items);
				handler.observers.postEvent(StoreEvent.ACCOUNT_ADDED, handler.rootSection);
			}
			return;
		case REMOVE_ACCOUNT:
			synchronized (handler.sections) {
				handler.initServicesMenu(handler.rootSection.items);
				handler.observers.postEvent(StoreEvent.ACCOUNT_REMOVED, handler.rootSection);
			}
			return;
		default:
			return;
		}
		synchronized (handler.sections) {
			handler.refreshQueued = false;
			// Unlike the reset path, children is not null-checked here, so it must already exist.
			handler.guideSection.children.clear();
			handler.guideSection.children.addAll(handler.buildSectionItems());
			if (handler.rootSection != null) {
				handler.initServicesMenu(handler.rootSection.items);
			}
			handler.observers.postEvent(StoreEvent.SECTIONS_CHANGED, handler.guideSection);
		}
	}
}
