package flipboard.util;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

/** URL helpers. */
public final class UrlUtil {

    private UrlUtil() {
    }

    /** UTF-8 form encoding of a query value (null gives ""). */
    public static String encode(String s) {
        if (s == null) {
            return "";
        }
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // The JVM always supports UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /** The host of url without a leading "www.", or null when it has none. */
    public static String getDomain(String url) {
        if (url == null) {
            return null;
        }
        try {
            String host = new URI(url.trim()).getHost();
            return host != null && host.startsWith("www.") ? host.substring(4) : host;
        } catch (Exception e) {
            // A malformed URL makes the URI constructor throw, and that case also gives null.
            return null;
        }
    }
}
