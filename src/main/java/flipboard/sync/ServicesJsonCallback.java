package flipboard.sync;

import flipboard.json.IdListParser;
import flipboard.util.Log;

import java.io.IOException;

final class ServicesJsonCallback implements ByteArrayCallback {
	// Outgoing link
	final ContentDrawerHandler handler;

	ServicesJsonCallback(ContentDrawerHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onBytes(byte[] bytes) throws IOException {
		try {
			// Cleared before parsing. This method sets it back only on failure, which releases
			// SyncRunnable's wait before rethrowing.
			handler.servicesLoaded = false;
			handler.rootSection = new IdListParser(bytes).readServices();
			handler.initServicesMenu(handler.rootSection.items);
		} catch (IOException e) {
			Log.LOG.error("failed to parse services.json: %-E", e);
			handler.servicesLoaded = true;
			synchronized (handler.sections) {
				handler.sections.notify();
			}
			handler.observers.dispatch(StoreEvent.FAIL_PARSE_SERVICES, e);
			throw e;
		}
	}
}
