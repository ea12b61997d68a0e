/*
 * Wraps a single pooled HttpClient and a connectivity flag for the whole app. execute adds the
 * location and encoding headers, runs the request, and turns transport errors into FlapException
 * while refreshing the connectivity state. openStream then gives the body, decoding gzip or
 * deflate itself because the client's own decompression is turned off. Connectivity is read from
 * ConnectivityManager on every isConnected call and on each connectivity broadcast, and observers
 * hear only real changes.
 */
package flipboard.io;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import flipboard.app.FlipboardApplication;
import flipboard.util.Log;
import flipboard.util.Observer;

/**
 * The network: runs HTTP requests over Apache HttpClient and follows the device's connectivity.
 * Observers get onEvent(this, Boolean connected, null) whenever connectivity changes.
 */
public final class NetworkState {
    public static final NetworkState instance = new NetworkState();
    /** The same object as instance, under the name the upload and feed tasks use. */
    public static final NetworkState client = instance;
    public static final Config config = new Config();

    /** Settings that change what the backend sees of this device. */
    public static final class Config {
        /** An IP address the backend should locate this device at (null: the real one). */
        public volatile String locationOverride;
    }

    static final Log log = Log.get("network");
    /**
     * Starts true, so the app counts as online until a check says otherwise.
     */
    public volatile boolean connected = true;
    private final CloseableHttpClient http;
    private final List<Observer> observers = new CopyOnWriteArrayList<Observer>();
    private boolean monitoring;

    private NetworkState() {
        // 20 seconds to connect, and 60 seconds of silence on an open socket before a read fails.
        RequestConfig rc = RequestConfig.custom().setConnectTimeout(20000).setSocketTimeout(60000).build();
        // Own socket factories: HttpClient's default TLS factory clashes with the older copies of
        // org.apache.http.conn.ssl classes that Android (and Robolectric) carry.
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory()).register("https", new TlsSocketFactory()).build());
        // At most 40 pooled connections, and 20 to any one route.
        cm.setMaxTotal(40);
        cm.setDefaultMaxPerRoute(20);
        // Compression is off, so the client neither asks for nor unpacks encoded bodies; execute
        // and openStream do both.
        http = HttpClients.custom().setDefaultRequestConfig(rc).setConnectionManager(cm).disableContentCompression().build();
    }

    /** TLS over the platform's default SSL socket factory, checking the host name. */
    static final class TlsSocketFactory implements LayeredConnectionSocketFactory {
        @Override
        public Socket createSocket(HttpContext context) {
            return new Socket();
        }

        @Override
        public Socket connectSocket(int timeout, Socket sock, HttpHost host, InetSocketAddress remote, InetSocketAddress local, HttpContext context) throws IOException {
            if (sock == null) {
                sock = createSocket(context);
            }
            if (local != null) {
                sock.bind(local);
            }
            sock.connect(remote, timeout);
            // The TLS layer gets the host name, not the resolved address, for the certificate
            // check.
            return createLayeredSocket(sock, host.getHostName(), remote.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            // autoClose is true: closing the TLS socket also closes the plain socket beneath it.
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
            SSLParameters params = ssl.getSSLParameters();
            // Makes the handshake reject a certificate that does not match target.
            params.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(params);
            // Handshakes here, so certificate errors surface while connecting rather than on the
            // first read.
            ssl.startHandshake();
            return ssl;
        }
    }

    /** Runs request; transport failures come back as FlapException. */
    public HttpResponse execute(HttpRequest request, HttpContext context) throws IOException {
        // Read once so that the check and the header use the same value.
        String override = config.locationOverride;
        if (override != null && override.length() > 0) {
            request.setHeader("X-Forwarded-For", override);
        }
        // A caller's own Accept-Encoding is left as it is.
        if (request.getFirstHeader("Accept-Encoding") == null) {
            request.setHeader("Accept-Encoding", "gzip, deflate");
        }
        try {
            // A request without a URI object has its target host taken from its request line.
            HttpResponse response = request instanceof HttpUriRequest ? http.execute((HttpUriRequest) request, context)
                    : http.execute(URIUtils.extractHost(URI.create(request.getRequestLine().getUri())), request, context);
            // An error reply is read at once: callers often leave its body, which would keep its pooled connection.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK && response.getEntity() != null) {
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
            return response;
        } catch (IOException e) {
            // A failure may mean the network went away, so observers hear about it now rather than
            // at the next broadcast.
            updateState();
            throw new FlapException("network error: " + e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            // A malformed URI is not a network failure, so connectivity is not rechecked.
            throw new FlapException("bad request: " + e.getMessage(), e);
        }
    }

    /**
     * The reply body, unpacked when it is sent gzip or deflate encoded. A body that cannot be
     * opened gives a stream whose first read throws the error.
     */
    public InputStream openStream(HttpRequest request, HttpResponse response) {
        HttpEntity entity = response.getEntity();
        try {
            if (entity == null) {
                throw new FlapException("empty reply to " + request.getRequestLine());
            }
            InputStream in = entity.getContent();
            Header enc = response.getFirstHeader("Content-Encoding");
            // A header of " GZIP " still matches; any other encoding is returned undecoded.
            String encoding = enc == null ? "" : enc.getValue().trim().toLowerCase();
            if (encoding.equals("gzip")) {
                // The GZIP constructor reads the header at once, so a broken body can fail here
                // and end up in the catch below.
                return new GZIPInputStream(in);
            } else if (encoding.equals("deflate")) {
                return new InflaterInputStream(in);
            }
            return in;
        } catch (final IOException ex) {
            // The error is deferred to the first read, so callers meet it in their read loop like
            // any other I/O failure; read(byte[]) throws too, since it starts with read().
            return new InputStream() {
                @Override
                public int read() throws IOException {
                    throw ex;
                }
            };
        }
    }

    public boolean isConnected() {
        // Polls the manager on every call instead of relying on the last broadcast.
        monitor();
        updateState();
        return connected;
    }

    public boolean isOnline() {
        return isConnected();
    }

    public void register(Observer observer) {
        monitor();
        observers.add(observer);
    }

    public void addListener(Observer observer) {
        register(observer);
    }

    public void unregister(Observer observer) {
        observers.remove(observer);
    }

    /** Reads the state from the ConnectivityManager and tells the observers about a change. */
    void updateState() {
        Context ctx = FlipboardApplication.instance;
        // Before the application exists, nothing is checked and connected keeps its value.
        if (ctx == null) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        boolean now = info != null && info.isConnected();
        // Only a change reaches the observers; repeated broadcasts of the same state stay silent.
        if (now != connected) {
            connected = now;
            log.info("network %s", now ? "connected" : "disconnected");
            // The copy-on-write list lets observers be added or removed while this loop runs.
            for (Observer o : observers) {
                o.onEvent(this, Boolean.valueOf(now), null);
            }
        }
    }

    /** Starts following connectivity broadcasts, once the application exists. */
    private synchronized void monitor() {
        Context ctx = FlipboardApplication.instance;
        // monitoring is not set when the context is missing, so a later call tries again.
        if (monitoring || ctx == null) {
            return;
        }
        monitoring = true;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateState();
            }
        };
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The flag argument exists only from TIRAMISU; not exported keeps other apps from sending
        // to this receiver, while the system's connectivity broadcasts still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ctx.registerReceiver(receiver, filter);
        }
    }
}
