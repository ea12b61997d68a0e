/*
 * Parses the services list into the handler's root section and rebuilds the services menu from its
 * items. It then marks services loaded and wakes a thread waiting on the handler's section list. A
 * parse error still marks loaded and wakes the waiter, then posts a failure event and rethrows.
 */
package flipboard.sync;

import flipboard.json.JsonParser;
import flipboard.util.Log;

import java.io.IOException;

final class ServicesJsonCallback implements ByteArrayCallback {
	final ContentDrawerHandler handler;

	ServicesJsonCallback(ContentDrawerHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onDataLoaded(byte[] bytes) throws IOException {
		try {
			// Cleared before parsing and set again on success and failure, which releases
			// SyncRunnable's wait.
			handler.servicesLoaded = false;
			handler.rootSection = new JsonParser(bytes).readServices();
			handler.initServicesMenu(handler.rootSection.items);
			handler.servicesLoaded = true;
			synchronized (handler.sections) {
				handler.sections.notify();
			}
		} catch (IOException e) {
			Log.LOG.error("failed to parse services.json: %-E", e);
			handler.servicesLoaded = true;
			synchronized (handler.sections) {
				handler.sections.notify();
			}
			handler.observers.postEvent(StoreEvent.FAIL_PARSE_SERVICES, e);
			throw e;
		}
	}
}
