/*
 * Builds and caches one shared OkHttpClient whose event listener stamps timing and address data
 * onto the RequestInfo tag of every call, and routes request and response logs through a pluggable
 * HttpLogger. buildClient layers custom DNS, a connection pool and interceptors over the timeouts
 * of buildDefaultClient, and can swap in a socket factory from createSslConfig. Each timing field
 * first holds a System.nanoTime start value and is then overwritten with elapsed milliseconds when
 * the matching end event fires, so reportNetStatus gives real numbers only once the call has
 * finished. Logging and monitor reports do nothing until setLogger or initLogger installs a
 * logger.
 */
package com.torbedor.net;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.ConnectionPool;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.http.RequestLine;

import org.json.JSONObject;

/**
 * Utility class that holds common variables used across the Http package
 */
public final class HttpUtils {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    public static final String LOG_TAG_HTTP = "http";
    public static final String MONITOR_TAG = "http_monitor";
    public static final String NET_STATUS_TAG = "http_net_status";
    /**
     * Only HEADERS changes output: at BASIC or NONE requests are not logged at all and responses
     * log just their status line. Volatile so a new level is seen by OkHttp's worker threads.
     */
    private static volatile Level logLevel = Level.HEADERS;
    /**
     * Null until the first buildClient call and then reused for every request; cancelCalls works
     * on whatever is stored here.
     */
    public static OkHttpClient client;
    /**
     * Read only when buildClient first creates the client, so changing it after that has no
     * effect.
     */
    private static boolean useSystemSsl = true;
    /**
     * Together with SECONDARY_DOMAIN, these are the only hosts isWhitelistedHost accepts, along
     * with their subdomains.
     */
    public static final String PRIMARY_DOMAIN = "books-portal.example";
    public static final String SECONDARY_DOMAIN = "novel-hub.example";

    public enum Level {
        /** No logs. */
        NONE,

        /**
         * Logs request and response lines.
         *
         */
        BASIC,

        /**
         * Logs request and response lines and their respective headers.
         *
         */
        HEADERS,
    }

    /**
     * Although an instance method, it writes the static level, so it changes logging for every
     * call on the shared client.
     */
    public void setLogLevel(Level level) {
        if (level == null) throw new NullPointerException("level == null. Use Level.NONE instead.");
        logLevel = level;
    }

    public static void setUseSystemSsl(boolean useSystemSsl) {
        HttpUtils.useSystemSsl = useSystemSsl;
    }

    /**
     * Creates the shared client on the first call and returns the cached instance on every later
     * call.
     */
    protected static OkHttpClient buildClient(final RequestInfo info) {
        if (client == null) {
            DnsConfigManager dnsConfigManager = new DnsConfigManager();

            // Building from buildDefaultClient keeps its 5 s connect and 10 s read and write
            // timeouts. The pool keeps up to 15 idle connections for 5 minutes. The app
            // interceptor runs once per call, while the network interceptor runs on each network
            // exchange.
            OkHttpClient.Builder clientBuilder = HttpUtils.buildDefaultClient().newBuilder()
                .dns(dnsConfigManager)
                .connectionPool(new ConnectionPool(15, 5, TimeUnit.MINUTES))
                .addInterceptor(new HttpInterceptors.AppInterceptor())
                .addNetworkInterceptor(new HttpInterceptors.NetworkInterceptor())
                .eventListener(new EventListener() {

                    // Every callback casts the request tag to RequestInfo. A request without such
                    // a tag throws, the empty catch swallows the error, and the call proceeds
                    // without timing. createdAt holds the start nanoTime until callEnd turns it
                    // into total milliseconds.
                    @Override
                    public void callStart(Call call) {
                        super.callStart(call);
                        try {
                            final RequestInfo info = (RequestInfo) call.request().tag();
                            info.createdAt = System.nanoTime();
                            logToHttpLog(info.requestId, false, "--> START HTTP " + call.request().url().toString());
                        } catch (Throwable e) {

                        }
                    }

                    // parsedAt holds the DNS start nanoTime here and becomes a duration in dnsEnd.
                    @Override
                    public void dnsStart(Call call, String domainName) {
                        super.dnsStart(call, domainName);
                        try {
                            final RequestInfo info = (RequestInfo) call.request().tag();
                            info.parsedAt = System.nanoTime();
                        } catch (Throwable e) {

                        }
                    }

                    @Override
                    public void dnsEnd(Call call,
                                       String domainName,
                                       List<InetAddress> inetAddressList) {
                        super.dnsEnd(call, domainName, inetAddressList);
                        try {
                            final RequestInfo info = (RequestInfo) call.request().tag();
                            if (inetAddressList != null && inetAddressList.size() > 0) {
                                //当有多个ip的时候使用第一个ip
                                info.networkType = inetAddressList.get(0).getHostAddress();
                            }
                            // The start value is replaced with elapsed milliseconds. For example,
                            // a start of 1,000,000,000 ns and an end of 1,045,000,000 ns gives 45.
                            info.parsedAt = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - info.parsedAt);
                            logToHttpLog(info.requestId, false, "DnsTime: " + info.parsedAt + "ms");
                        } catch (Throwable e) {

                        }
                    }

                    // connectStart clears info.enabled, and OkHttp fires connectionAcquired after
                    // connectEnd. This branch therefore runs only when no new connection was
                    // started for the call, such as a pooled one. It then starts the request timer
                    // and records the address of the reused route in sourceType.
                    @Override
                    public void connectionAcquired(Call call, Connection connection) {
                        super.connectionAcquired(call, connection);
                        try {
                            final RequestInfo info = (RequestInfo) call.request().tag();
                            if (info.enabled) {
                                info.finishedAt = System.nanoTime();
                                info.sourceType = connection.route().socketAddress().getAddress().getHostAddress();
                                logToHttpLog(info.requestId, false, "ConnectionAcquired-IP: " + connection.route().socketAddress().getAddress().getHostAddress());
                            }
                        } catch (Throwable e) {

                        }
                    }

                    @Override
                    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
                        super.connectStart(call, inetSocketAddress, proxy);
                        try {
                            final RequestInfo info = (RequestInfo) call.request().tag();
                            // Clearing the flag stops connectionAcquired from restarting the timer
                            // that connectEnd sets for this new connection.
                            info.enabled = false;
                            info.sentAt = System.nanoTime();
                            info.sourceType = inetSocketAddress.getAddress().getHostAddress();
                            logToHttpLog(info.requestId, false, "ConnectStart-IP: " + inetSocketAddress.getAddress().getHostAddress());
                        } catch (Throwable e) {

                        }
                    }

                    // Fires only for TLS connections, so receivedAt holds a TLS time only for
                    // https requests on a new connection.
                    @Override
                    public void secureConnectStart(Call call) {
                        super.secureConnectStart(call);
                        try {
                            final RequestInfo info = (RequestInfo) call.request().tag();
                            info.receivedAt = System.nanoTime();
                        } catch (Throwable e) {

                        }
                    }

                    @Override
                    public void secureConnectEnd(Call call, Handshake handshake) {
                        super.secureConnectEnd(call, handshake);
                        try {
                            final RequestInfo info = (RequestInfo) call.request().tag();
                            info.receivedAt = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - info.receivedAt);
                            logToHttpLog(info.requestId, false, "TlsTime: " + info.receivedAt + "ms");
                        } catch (Throwable e) {

                        }
                    }

                    @Override
                    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
                        super.connectEnd(call, inetSocketAddress, proxy, protocol);
                        try {
                            final RequestInfo info = (RequestInfo) call.request().tag();
                            info.sentAt = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - info.sentAt);
                            // The request timer starts when the connection is ready. RequestTime
                            // therefore excludes DNS, connect and TLS time.
                            info.finishedAt = System.nanoTime();
                            logToHttpLog(info.requestId, false, "ConnectTime: " + info.sentAt + "ms");
                        } catch (Throwable e) {

                        }
                    }

                    @Override
                    public void requestHeadersEnd(Call call, Request request) {
                        super.requestHeadersEnd(call, request);
                        try {
                            final RequestInfo info = (RequestInfo) call.request().tag();
                            // elapsedNanos starts when the request headers are written and becomes
                            // milliseconds in responseBodyEnd. It covers the server wait plus the
                            // body download, but only if the body is consumed.
                            info.elapsedNanos = System.nanoTime();
                            HttpInterceptors.RequestObserver requestObserver = info.responseCallback;
                            if (requestObserver != null) {
                                // The observer sees the request as sent on the network, after
                                // interceptors and OkHttp have added their headers.
                                requestObserver.onRequest(request);
                            }

                            logRequest(request);
                        } catch (Throwable e) {

                        }
                    }

                    @Override
                    public void responseHeadersEnd(Call call, Response response) {
                        super.responseHeadersEnd(call, response);
                        try {
                            final RequestInfo info = (RequestInfo) call.request().tag();
                            // errorType receives the protocol name plus a TLS marker, for example
                            // "http/1.1 + https" or "h2 + https".
                            info.errorType = response.protocol().toString();
                            if (!TextUtils.isEmpty(response.request().url().toString()) && response.request().url().toString().startsWith("https")) {
                                info.errorType += " + https";
                            }
                            logToHttpLog(info.requestId, false, "Protocol: " + info.errorType);
                            // Converts the timer started at connectEnd or connectionAcquired into
                            // milliseconds up to the arrival of the response headers.
                            info.finishedAt = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - info.finishedAt);
                            logToHttpLog(info.requestId, false, "RequestTime: " + info.finishedAt + "ms");
                            // Logging happens before the observer is notified. The observer
                            // receives the response with its headers only, because the body has
                            // not been read yet.
                            logResponse(response);
                            HttpInterceptors.RequestObserver responseCallback = info.responseCallback;
                            if (responseCallback != null) {
                                responseCallback.onResponse(response);
                            }
                        } catch (Throwable e) {

                        }
                    }

                    @Override
                    public void responseBodyStart(Call call) {
                        super.responseBodyStart(call);
                    }

                    @Override
                    public void responseBodyEnd(Call call, long byteCount) {
                        super.responseBodyEnd(call, byteCount);
                        try {
                            final RequestInfo info = (RequestInfo) call.request().tag();
                            info.elapsedNanos = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - info.elapsedNanos);
                        } catch (Throwable e) {

                        }
                    }

                    @Override
                    public void callEnd(Call call) {
                        super.callEnd(call);
                        try {
                            final RequestInfo info = (RequestInfo) call.request().tag();
                            // callEnd is not fired for failed calls and callFailed is not
                            // overridden. After a failure, createdAt therefore still holds the raw
                            // start timestamp.
                            info.createdAt = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - info.createdAt);
                        } catch (Throwable e) {

                        }
                    }
                });
            // With useSystemSsl false, createSslConfig gets no key store, no trust files and no
            // trust manager, so it falls back to the platform default trust manager inside a fresh
            // TLS context. If that setup throws, the client is built with OkHttp's own TLS setup.
            if (useSystemSsl) {
                client = clientBuilder.build();
            } else {
                try {
                    SslConfig sslConfig = createSslConfig(null, null, null, null);
                    client = clientBuilder
                        .sslSocketFactory(sslConfig.socketFactory, sslConfig.trustManager)
                        .build();
                } catch (Exception e) {
                    client = clientBuilder.build();
                    if (e != null) {
                        e.printStackTrace();
                    }
                }
            }

        }
        return client;
    }

    /**
     * Writes the request line and every header, each prefixed with the request id. If the tag is
     * not a RequestInfo, the cast fails and the error line is logged under id 0.
     */
    private static void logRequest(Request request) {
        long requestId = 0;
        try {
            final RequestInfo info = (RequestInfo) request.tag();
            requestId = info.requestId;
            boolean logHeaders = logLevel == Level.HEADERS;
            if (logHeaders) {
                logToHttpLog(requestId, false, RequestLine.get(request, Proxy.Type.HTTP));
                Headers headers = request.headers();
                for (int i = 0, count = headers.size(); i < count; i++) {
                    String name = headers.name(i);
                    String value = headers.value(i);
                    logToHttpLog(requestId, false, name + ": " + value);
                }

            }
        } catch (Exception e) {
            logToHttpLog(requestId, false, "--> END " + request.method() + " logRequest error: " + e);
        }

    }

    /**
     * The status line is always logged, for example "<-- 200 OK", while headers and the END marker
     * appear only at HEADERS. The same response is returned so the call can be chained.
     */
    private static Response logResponse(Response response) {
        long requestId = 0;
        try {
            final RequestInfo info = (RequestInfo) response.request().tag();
            requestId = info.requestId;
            boolean logHeaders = logLevel == Level.HEADERS;
            logToHttpLog(requestId, false, "<-- " + response.code() + ' ' + response.message());
            if (logHeaders) {
                Headers headers = response.headers();
                for (int i = 0, count = headers.size(); i < count; i++) {
                    String name = headers.name(i);
                    String value = headers.value(i);
                    logToHttpLog(requestId, false, name + ": " + value);
                }
                logToHttpLog(requestId, false, "<-- END HTTP");
            }
        } catch (Exception e) {
            logToHttpLog(requestId, false, "<-- END HTTP logResponse error: " + e);
        }

        return response;
    }

    public static boolean isReadableMediaType(MediaType mediaType) {
        if (mediaType == null) {
            return false;
        } else if (mediaType.type() != null && mediaType.type().equals("text")) {
            return true;
        } else {
            String subtype = mediaType.subtype();
            if (subtype != null) {
                subtype = subtype.toLowerCase();
                if (subtype.contains("x-www-form-urlencoded") || subtype.contains("json") || subtype.contains("xml")
                    || subtype.contains("html")) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Creates a default {@link OkHttpClient} instance.
     */
    public static OkHttpClient buildDefaultClient() {
        // Each call creates a separate client with its own pool and dispatcher. buildClient
        // derives from one such client via newBuilder.
        OkHttpClient client;
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        builder.connectTimeout(5, TimeUnit.SECONDS);
        builder.readTimeout(10, TimeUnit.SECONDS);
        builder.writeTimeout(10, TimeUnit.SECONDS);
        client = builder.build();
        return client;
    }

    /**
     * Cancel all queued and running calls with the given tag.
     *
     * @param tag The tag to match all {@link okhttp3.Request} objects against.
     */
    public static void cancelCalls(Object tag) {
        // Uses the shared client, which must already have been built by buildClient.
        cancelCallsWithTag(client, tag);
    }

    /**
     * Cancels queued calls first, then running ones, whose request tag equals the given tag by
     * equals. The tag must not be null. Calls without a tag never match, and because the listener
     * expects RequestInfo tags, a RequestInfo is the usual argument.
     */
    public static void cancelCallsWithTag(OkHttpClient client, Object tag) {
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    /**
     * While null, logToHttpLog and reportMonitor do nothing.
     */
    private static HttpLogger logger;

    public static void setLogger(HttpLogger logger) {
        HttpUtils.logger = logger;
    }

    /**
     * Installs the logger only if none is set. A setLogger call therefore wins whether it comes
     * before or after this one.
     */
    protected static void initLogger(HttpLogger logger) {
        if (HttpUtils.logger == null) {
            HttpUtils.logger = logger;
        }
    }

    public static HttpLogger getLogger() {
        return HttpUtils.logger;
    }

    /**
     * Pairs the socket factory with its trust manager, because OkHttp's sslSocketFactory overload
     * used in buildClient takes both.
     */
    public static class SslConfig {
        public SSLSocketFactory socketFactory;
        public X509TrustManager trustManager;
    }

    public static X509TrustManager trustAllManager = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    public static HostnameVerifier allowAllHostnames = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    /**
     * The trust manager is chosen in this order: the explicit argument, then the first X509
     * manager built from trustFiles, then the platform default. Client key managers are loaded
     * only when both the BKS stream and its password are given, and a null key manager array lets
     * the TLS context use its default. The null random source also selects the default.
     */
    public static SslConfig createSslConfig(X509TrustManager trustManager, InputStream bksKeyFile, String keyStorePass, InputStream[] trustFiles) throws Exception {
        SslConfig config = new SslConfig();
        // KeyManager
        KeyManager[] keyManagers = loadKeyManagers(bksKeyFile, keyStorePass);
        // TrustManager
        TrustManager[] trustManagers = loadTrustManagers(trustFiles);
        if (trustManager == null) {
            if (trustManagers != null) {
                trustManager = findX509TrustManager(trustManagers);
            } else {
                trustManager = loadDefaultTrustManager();
            }
        }
        // config context
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers, new TrustManager[]{trustManager}, null);
        config.socketFactory = sslContext.getSocketFactory();
        config.trustManager = trustManager;
        return config;
    }

    private static X509TrustManager loadDefaultTrustManager() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        return findX509TrustManager(tmf.getTrustManagers());
    }

    /**
     * The same password opens the BKS store and unlocks its private keys. Without a stream or a
     * password, this returns null.
     */
    private static KeyManager[] loadKeyManagers(InputStream bksKeyFile, String keyStorePass) throws Exception {
        if (bksKeyFile == null || keyStorePass == null) {
            return null;
        }
        KeyStore clientKeyStore = KeyStore.getInstance("BKS");
        clientKeyStore.load(bksKeyFile, keyStorePass.toCharArray());
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(clientKeyStore, keyStorePass.toCharArray());
        return keyManagerFactory.getKeyManagers();
    }

    /**
     * Parses each stream as an X.509 certificate into an empty in-memory key store, using aliases
     * "0", "1" and so on, and builds trust managers that trust only those certificates. Streams
     * are closed after parsing. A stream that fails to parse throws out of createSslConfig.
     */
    private static TrustManager[] loadTrustManagers(InputStream... trustFiles) throws Exception {
        if (trustFiles == null || trustFiles.length <= 0) {
            return null;
        }
        final CertificateFactory cf = CertificateFactory.getInstance("X.509");
        final KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        // A key store must be loaded, here as empty, before entries can be added.
        ks.load(null);
        int i = 0;
        for (InputStream is : trustFiles) {
            String certificateAlias = Integer.toString(i++);
            ks.setCertificateEntry(certificateAlias, cf.generateCertificate(is));
            try {
                if (is != null)
                    is.close();
            } catch (IOException e) {
            }
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);

        return tmf.getTrustManagers();
    }

    /**
     * Returns the first X509TrustManager in the array, or null if there is none.
     */
    private static X509TrustManager findX509TrustManager(TrustManager[] tms) {
        for (TrustManager tm : tms) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }

        return null;
    }

    /**
     * Matches a host exactly or as a subdomain. For example, "api.books-portal.example" gives
     * true, while "books-portal.example.org" and "xbooks-portal.example" give false, because the
     * suffix check requires the leading dot. Comparison is case-sensitive, and a host that
     * FileHelper.isEmpty reports as empty gives false.
     */
    protected static boolean isWhitelistedHost(String host) {
        if (FileHelper.isEmpty(host)) {
            return false;
        }
        return (host.equals(PRIMARY_DOMAIN) || host.endsWith("." + PRIMARY_DOMAIN)
            || host.equals(SECONDARY_DOMAIN) || host.endsWith("." + SECONDARY_DOMAIN));
    }

    /**
     * Prefixes the message with the request id, for example "42>DnsTime: 45ms". async selects
     * debug level over info, and every call in this class passes false.
     */
    public static void logToHttpLog(long requestId, boolean async, String msg) {
        if (logger != null) {
            msg = requestId + ">" + msg;
            if (async) {
                logger.debug(LOG_TAG_HTTP, msg);
            } else {
                logger.info(LOG_TAG_HTTP, msg);
            }
        }
    }

    /**
     * Builds a JSON object whose keys depend on type and reads args by position, so args must hold
     * at least as many values as that type uses. Type 2 sends nothing, and unknown types send only
     * {"type":n}. For example, reportMonitor(5, "a.example") sends {"host":"a.example","type":5}.
     */
    protected static void reportMonitor(int type, Object... args) {
        if (logger == null) {
            return;
        }
        JSONObject obj = new JSONObject();
        try {
            switch (type) {
                case 1:
                    obj.put("host", args[0]);
                    obj.put("ip", args[1]);
                    obj.put("fixed", args[2]);
                    break;
                case 2:
                    return;
                case 3:
                    obj.put("ip", args[0]);
                    obj.put("api", args[1]);
                    obj.put("host", args[2]);
                    break;
                case 4:
                    obj.put("code", args[0]);
                    obj.put("api", args[1]);
                    obj.put("ip", args[2]);
                    obj.put("host", args[3]);
                    break;
                case 5:
                    obj.put("host", args[0]);
                    break;
                case 6:
                    obj.put("host", args[0]);
                    break;
                case 999:
                    obj.put("ip", args[0]);
                    obj.put("more", args[1]);
                    obj.put("host", args[2]);
                    obj.put("api", args[3]);
                    // Error detail is extracted only when the fifth argument is a Throwable, and a
                    // failure here is isolated so the other keys are still sent.
                    try {
                        if (args[4] instanceof Throwable) {
                            HttpUtils.putErrorDetail((Throwable) args[4], obj);
                        }
                    } catch (Throwable t) {
                        if (t != null) {
                            t.printStackTrace();
                        }
                    }
                    break;
                default:
                    break;
            }
            obj.put("type", type);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        logger.debug(MONITOR_TAG, obj.toString());
    }

    /**
     * Sends one tab-separated line. It starts with the address, taking sourceType first and
     * networkType second and omitting it if both are empty. Then follow the sanitized DNS,
     * connect, TLS and request-to-body durations, then contentLength, httpStatus, flags and
     * extraInfo. Any exception, including a missing logger, is swallowed and nothing is sent.
     */
    public static void reportNetStatus(RequestInfo info) {
        try {
            StringBuffer msg =new StringBuffer();
            if (!TextUtils.isEmpty(info.sourceType)) {
                msg.append(info.sourceType+"\t");
            } else if(!TextUtils.isEmpty(info.networkType)){
                msg.append(info.networkType+"\t");
            }
            msg.append(sanitizeDuration(info.parsedAt)).append("\t")
                .append(sanitizeDuration(info.sentAt)).append("\t")
                .append(sanitizeDuration(info.receivedAt)).append("\t")
                .append(sanitizeDuration(info.elapsedNanos)).append("\t")
                .append(info.contentLength).append("\t")
                .append(info.httpStatus).append("\t")
                .append(info.flags).append("\t")
                .append(info.extraInfo);
            JSONObject obj = new JSONObject();
            obj.put("data", msg.toString());
            obj.put("scheme", info.extraInfo2);
            obj.put("host", info.traceId);
            logger.info(NET_STATUS_TAG, obj.toString());
        } catch (Throwable t) {

        }
    }

    /**
     * Collects the stack trace of e and of each cause into one string, also printing each to
     * standard error. It stores the first 2000 characters as error_detail and the exception class
     * as error_name.
     */
    public static void putErrorDetail(Throwable e, JSONObject obj) {
        if (e == null) {
            return;
        }
        PrintWriter pwr = null;
        try {
            StringWriter sw = new StringWriter();
            pwr = new PrintWriter(sw);
            e.printStackTrace(pwr);
            e.printStackTrace();
            Throwable cause = e.getCause();
            while (cause != null) {
                cause.printStackTrace(pwr);
                cause.printStackTrace();
                cause = cause.getCause();
            }
            pwr.close();
            String detail = sw.toString();
            String verboseDetail = "";
            // The certificate validity checks scan the full text before truncation, and the names
            // are appended after it, so they survive a long trace. For example, a 3500-character
            // trace containing CertificateExpiredException is stored as 2000 characters plus those
            // 27 characters.
            if (detail.contains("CertificateNotYetValidException")) {
                verboseDetail += "CertificateNotYetValidException";
            }
            if (detail.contains("CertificateExpiredException")) {
                verboseDetail += "CertificateExpiredException";
            }
            if (detail.length() >= 2000) {
                detail = detail.substring(0, 2000);
            }
            if (!TextUtils.isEmpty(verboseDetail)) {
                detail = detail + verboseDetail;
            }
            obj.put("error_detail", detail);
            obj.put("error_name", e.getClass());
        } catch (Throwable t) {
            if (t != null) {
                t.printStackTrace();
            }
        } finally {
            FileHelper.close(pwr);
        }

    }

    /**
     * @return duration 在 0 和60000之间时返回duration，duration 小于 0 或者 大于 60000
     * 时，返回0
     */
    public static long sanitizeDuration(long duration) {
        // Values from 0 to 60000 inclusive pass unchanged, so 60000 stays 60000 while 60001 and -5
        // give 0. A field still holding a raw nanoTime start value, because its end event never
        // fired, almost always falls outside this range and is reported as 0.
        if (duration > 60000 || duration < 0) {
            return 0;
        }
        return duration;
    }
}
