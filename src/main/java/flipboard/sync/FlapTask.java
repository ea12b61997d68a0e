/*
 * Base for server requests that each run once on their own background thread. Subclasses put the
 * request in execute, which run calls at background priority. run wraps the call so any throwable
 * is logged rather than escaping the thread. openResponse gives subclasses the body stream and
 * keeps the stored country code in step with the server's header.
 */
package flipboard.sync;

import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

import flipboard.json.TextUtil;
import flipboard.io.NetworkState;
import flipboard.util.Log;

public abstract class FlapTask extends Thread {
    final ApiService apiService;
    final SectionStore store;

    protected FlapTask(ApiService a, SectionStore store) {
        super();
        apiService = a;
        this.store = store;
        // Thread names count up per ApiService, for example flap-0, then flap-1.
        setName("flap-" + a.threadCounter ++);
    }

    final InputStream openResponse(HttpRequest request, HttpResponse response) {
        InputStream in;
        Header cc = response.getLastHeader("X-Flipboard-GEOIP_COUNTRY_CODE");
        // Three cases: a missing header clears any saved code; a header equal to the saved code
        // changes nothing; any other header value is lowercased, interned and saved.
        if (cc == null || (apiService.countryCode != null && apiService.countryCode.equals(cc.getValue()))) {
            if (cc == null && apiService.countryCode != null) {
                AppState.instance.sharedPrefs.edit().remove("country_code").commit();
                apiService.countryCode = null;
            }
            in = NetworkState.instance.openStream(request, response);
        } else {
            // A header value "US" is stored as "us", both in memory and in shared preferences.
            String code = cc.getValue().toLowerCase();
            apiService.countryCode = TextUtil.internCode(code);
            AppState.instance.sharedPrefs.edit().putString("country_code", code).commit();
            in = NetworkState.instance.openStream(request, response);
        }
        return in;
    }

    protected abstract void execute();

    /**
     * The base version only logs a warning and returns false; the request keeps running.
     */
    public boolean cancel() {
        ApiService.LOG.warning("Don't know how to cancel this request: %s", new Object[]{getClass().getName()});
        return false;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        try {
            // Errors, including runtime exceptions from callbacks, end here and are logged.
            execute();
        } catch (Throwable ex) {
            Log.main.error(ex);
        }
    }
}
