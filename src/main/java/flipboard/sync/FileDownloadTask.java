/*
 * Fetches a resource with a conditional GET and keeps a local copy current. execute(url, target,
 * listener) stores its arguments and calls start(), and the overriding execute() builds the full
 * URL, sends If-Modified-Since from the file's modification time and reports through the
 * ResultListener. A 304 reports false and touches the file. A 200 streams the body to a sibling
 * ".new" file, which then replaces the target, and reports true. Every other status, a
 * FlapException or an IOException ends in onError.
 */
package flipboard.sync;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;

import flipboard.io.FlapException;
import flipboard.io.NetworkState;

/**
 * this task downloads a http resource to a local file.
 */
final class FileDownloadTask extends FlapTask {
    final ApiService api;

    /** the url we fetch */
    String url;

    /** the file we save the file as */
    File target;

    ResultListener listener;

    FileDownloadTask(ApiService api, SectionStore s) {
        super(api, s);
        this.api = api;
    }

    /**
     * The fields are assigned before start() because execute() reads all three.
     */
    public final FileDownloadTask execute(String url, File target, ResultListener listener) {
        this.url = url;
        this.target = target;
        this.listener = listener;
        start();
        return this;
    }

    @Override
    protected final void execute() {
        String url = ApiService.makeFullUrl(api, this.url, store, new Object [] {});

        try {
            HttpGet get = new HttpGet(url);
            get.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            // lastModified() returns 0 when the file is absent, so a first download sends no
            // If-Modified-Since header and expects a 200.
            long targetMtime = target.lastModified();
            if (targetMtime > 0) {
                Date lastModified = new Date(targetMtime);
                // Formats the HTTP date with English day and month names in GMT, whatever the
                // device locale and time zone.
                SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("GMT"));
                get.setHeader("If-Modified-Since", f.format(lastModified));
            }
            HttpResponse res = NetworkState.instance.execute(get, api.httpContext);
            StatusLine sl = res.getStatusLine();
            // The body goes to "<target>.new" first, so an error during the transfer leaves the
            // existing target untouched.
            File targetNew = new File(target.toString() + ".new");
            switch (sl.getStatusCode()) {
                case HttpStatus.SC_OK:
                    break;

                case HttpStatus.SC_NOT_MODIFIED:
                    listener.onResult(false);
                    // Touching the file moves its mtime to now, so the next request asks only for
                    // changes since this check.
                    target.setLastModified(System.currentTimeMillis());
                    return;

                default:
                    listener.onError("unexpected http response: " + sl.getStatusCode());
                    return;
            }

            InputStream in = openResponse(get, res);
            try {
                FileOutputStream out = new FileOutputStream(targetNew);
                try {
                    byte [] buf = new byte [1024];
                    int nlen;
                    while (true) {
                        nlen = in.read(buf, 0, buf.length);
                        // read returns -1 at end of stream; the loop also stops on 0.
                        if (nlen <= 0) break;
                        out.write(buf, 0, nlen);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            // The old file is removed before the rename; if renameTo then fails, the target is
            // gone and only the .new file remains.
            if (target.exists()) {
                target.delete();
            }
            if (! targetNew.renameTo(target)) {
                listener.onError("couldn't rename " + targetNew + " to " + target);
                return;
            }

            listener.onResult(true);
        } catch (FlapException e) {
            listener.onError(e.getMessage());
        } catch (IOException e) {
            // An I/O failure is logged and reported with the exception text, while a FlapException
            // passes on only its message.
            ApiService.log.error(e);
            listener.onError("unexpected exception: " + e);
        }
    }
}
