/*
 * Starts loading the guide and blocks until both the guide and services callbacks report loaded.
 * It then announces the invalidated top level and publishes the sections unless a refresh is
 * already queued.
 */
package flipboard.sync;

final class SyncRunnable implements Runnable {
	final ContentDrawerHandler handler;

	SyncRunnable(ContentDrawerHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void run() {
		handler.loadGuideSections();
		synchronized (handler.sections) {
			// Both flags are rechecked after every wake, since each callback's notify signals only
			// its own flag; an interrupt is printed and waiting continues.
			while (!handler.guideLoaded || !handler.servicesLoaded) {
				try {
					// Wait until we've loaded both the guide and the menu.
					handler.sections.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (handler.sections != null) {
				handler.observers.postEvent(StoreEvent.TOPLEVEL_INVALIDATED,
					handler.sections);
			}
		}
		// StoreEventListener clears refreshQueued again after it rebuilds the sections.
		if (!handler.refreshQueued) {
			handler.publishSections(handler.sections);
			handler.refreshQueued = true;
		}
	}
}
