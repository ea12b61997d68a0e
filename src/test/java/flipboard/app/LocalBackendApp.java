/*
 * Keeps one backend for the whole test process. The static field outlives re-creation of the
 * application, so a second onCreate, as TocTest triggers, reuses the same server and URL.
 */
package flipboard.app;

import android.preference.PreferenceManager;

import java.io.IOException;

import stubs.backend.BackendServer;

/**
 * The app as the start and the tests run it: the backend stand-in is started on a loopback port and the
 * "server_baseurl" setting points at it before FlipboardApplication creates the app state.
 */
public class LocalBackendApp extends FlipboardApplication {
    public static BackendServer backend;

    @Override
    public void onCreate() {
        try {
            if (backend == null) {
                // Port 0 leaves the choice of a free port to the system, and baseUrl carries the
                // chosen port.
                backend = BackendServer.start(0);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // commit writes synchronously, so the URL is stored before super.onCreate reads the
        // settings.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("server_baseurl", backend.baseUrl).commit();
        super.onCreate();
    }
}
