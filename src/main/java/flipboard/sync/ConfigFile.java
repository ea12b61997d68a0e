/*
 * Reads a JSON file fully into memory and hands the bytes to its callback, preferring the copy in
 * the app's files directory and falling back to a bundled raw resource. refresh() asks the API to
 * download the server copy into that same files-directory path, with this object as the listener.
 * The API then reports back through onResult or onError. A changed file is reloaded, and onRefresh
 * runs only if that reload reached the callback.
 */
package flipboard.sync;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One JSON file of the app (config.json, services.json, sections.json, popularSearches.json): the
 * copy last downloaded from the server, else the one shipped in res/raw, handed to its callback.
 */
final class ConfigFile implements ResultListener {
    final AppState owner;
    final String name;
    final int rawId;
    final ByteArrayCallback callback;
    /** Run after a newer copy was loaded; may be null. */
    final Runnable onRefresh;

    ConfigFile(AppState owner, String name, int rawId, ByteArrayCallback callback, Runnable onRefresh) {
        this.owner = owner;
        this.name = name;
        this.rawId = rawId;
        this.callback = callback;
        this.onRefresh = onRefresh;
    }

    File file() {
        return new File(owner.context.getFilesDir(), name);
    }

    /** Hands the current copy to the callback; false if it could not be read or parsed. */
    boolean load() {
        File f = file();
        try {
            // Whenever a downloaded copy exists on disk it wins; otherwise the raw resource is
            // streamed.
            InputStream in = f.exists() ? new FileInputStream(f) : owner.context.getResources().openRawResource(rawId);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buf = new byte[8192];
                // Copies in 8 KB chunks until read signals end of stream; the stream is closed
                // even if reading throws.
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            } finally {
                in.close();
            }
            callback.onDataLoaded(out.toByteArray());
            return true;
        } catch (IOException e) {
            AppState.log.warning("could not load %s: %-E", name, e);
            // After the bad copy is deleted, the second load() finds no file and reads the raw
            // resource. That call cannot recurse again, and if the delete fails, false is returned
            // with no retry.
            if (f.exists()) {
                // A bad download is dropped; the shipped copy serves until the next one.
                return f.delete() && load();
            }
            return false;
        }
    }

    /** Downloads the server's copy when it is newer than the one held. */
    void refresh() {
        // The file goes to file(), so the next load() picks it up. The section store is passed
        // with the URL.
        owner.api.downloadFile(owner.getSectionStore(), owner.api.baseUrl() + "/" + name, file(), this);
    }

    @Override
    public void onResult(boolean changed) {
        // load() runs first, so onRefresh never runs for a download that could not be read or
        // parsed.
        if (changed && load() && onRefresh != null) {
            onRefresh.run();
        }
    }

    @Override
    public void onError(String error) {
        AppState.log.info("could not fetch %s: %s", name, error);
    }
}
