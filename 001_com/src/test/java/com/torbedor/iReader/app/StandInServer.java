/*
 * Runs one HttpServer per JVM on the host and port of the ireader.server property, defaulting to
 * localhost:8080, and routes every path to handle. Tests register answers by path. handle records
 * each request, waits on a held latch if there is one, and then replies with the registered answer
 * or an empty 404. All state is static and shared by every rule instance, so the rule clears
 * answers, records and holds around each test. A request that arrives after a reset is still
 * recorded for the next test.
 */
package com.torbedor.iReader.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: a local stand-in of the app's server (the real one can't be had here). It listens on the
 * address that surefire gives the tests' JVM as ireader.server (URL.SERVER_HOST), answers each request
 * with what the running test put there for its path (status, body), records every request for the
 * test to read, and answers 404 for the rest. It holds no answers of its own.
 * <p>
 * Use it as a rule: {@code @Rule public StandInServer server = new StandInServer();} starts it once and
 * resets it before each test.
 */
public class StandInServer extends ExternalResource {

    /** One request as the server got it. */
    public static final class Request {
        public final String method;
        public final String path;
        /** The raw query (after '?'), or null. */
        public final String query;
        /**
         * The whole request body as handle read it, empty when there was none.
         */
        public final byte[] body;

        Request(String method, String path, String query, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The value of a query or form-body parameter, URL-decoded, or null. */
        public String param(String name) {
            // The query wins when both carry the name; a body that is not form-encoded usually
            // just finds no match.
            String found = find(query, name);
            return found != null ? found : find(bodyText(), name);
        }

        /**
         * Splits on & and decodes the first pair whose key matches exactly; keys are compared
         * undecoded, and a key with no = gives an empty string, so "a&b=1" yields "" for a and "1"
         * for b.
         */
        private static String find(String pairs, String name) {
            if (pairs == null) return null;
            for (String pair : pairs.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                if (key.equals(name)) {
                    try {
                        return java.net.URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), "UTF-8");
                    } catch (java.io.UnsupportedEncodingException e) {
                        // Every Java platform must support UTF-8, so this is not expected to be
                        // reached.
                        throw new IllegalStateException(e);
                    }
                }
            }
            return null;
        }
    }

    /**
     * A prepared response, sent with its status, bytes and content type as given.
     */
    private static final class Answer {
        final int status;
        final byte[] body;
        final String contentType;

        Answer(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }
    }

    /* The server object is kept in the system properties too: a second Robolectric sandbox loads this
     * class again, and must stop the first one's server before it binds the same port; back in the
     * first sandbox, its stopped server is started anew. */
    private static final String KEY = "ireader.server.standin";
    /**
     * This sandbox's server, compared with the one in the properties to tell whether another
     * sandbox has taken the port.
     */
    private static HttpServer sServer;
    /**
     * Keyed by exact path with no query; a later answer for a path replaces the earlier one.
     */
    private static final Map<String, Answer> sAnswers = new ConcurrentHashMap<>();
    private static final List<Request> sRequests = new CopyOnWriteArrayList<>();
    /**
     * Paths whose responses wait on a latch until release or 10 s.
     */
    private static final Map<String, CountDownLatch> sHeld = new ConcurrentHashMap<>();

    @Override
    protected void before() throws IOException {
        // start does nothing when this sandbox's server is still the registered one, so only the
        // first test, or a return from another sandbox, binds a port.
        start();
        reset();
    }

    @Override
    protected void after() {
        // Clearing after each test too lets any handler threads still held go.
        reset();
    }

    /** The base address of the server, as URL.SERVER_HOST has it. */
    public String base() {
        return System.getProperty("ireader.server");
    }

    public void answer(String path, int status, String body) {
        // The string form is always sent as JSON in UTF-8.
        answer(path, status, body.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    /** Answers 200 with this text for every request to the path (the query aside). */
    public void answer(String path, String body) {
        answer(path, 200, body);
    }

    public void answer(String path, int status, byte[] body, String contentType) {
        sAnswers.put(path, new Answer(status, body, contentType));
    }

    /** Keeps the answers to the path back (as a slow server does, up to 10 s) until release. */
    public void hold(String path) {
        // Requests that arrive before release wait for it; the latch counts one, so one release
        // frees every waiting request.
        sHeld.put(path, new CountDownLatch(1));
    }

    public void release(String path) {
        // Removed first so later requests to the path no longer wait; releasing a path that is not
        // held does nothing.
        CountDownLatch held = sHeld.remove(path);
        if (held != null) held.countDown();
    }

    /** Every request so far, in order. */
    public List<Request> requests() {
        // A copy, so the caller may keep it while handler threads go on adding.
        return new ArrayList<>(sRequests);
    }

    /** The requests to one path, in order. */
    public List<Request> requests(String path) {
        List<Request> list = new ArrayList<>();
        for (Request r : sRequests) {
            if (r.path.equals(path)) list.add(r);
        }
        return list;
    }

    /** Waits up to the given time for a request to the path, and returns the first, or null. */
    public Request awaitRequest(String path, long millis) throws InterruptedException {
        // The loop runs at least once, so a zero wait still checks the record once; the earliest
        // request is returned, so a path asked twice gives the first.
        long end = System.currentTimeMillis() + millis;
        do {
            List<Request> list = requests(path);
            if (!list.isEmpty()) return list.get(0);
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    public void reset() {
        // Releasing before clearing lets waiting handlers finish; they may then find the answers
        // gone and reply 404.
        for (String path : sHeld.keySet()) release(path);
        sAnswers.clear();
        sRequests.clear();
    }

    private static synchronized void start() throws IOException {
        if (sServer != null && System.getProperties().get(KEY) == sServer) return;
        Object other = System.getProperties().get(KEY);
        // Stopped at once, with no delay, so this server can bind the same port.
        if (other instanceof HttpServer) ((HttpServer) other).stop(0);
        URI uri = URI.create(System.getProperty("ireader.server", "http://localhost:8080"));
        // A backlog of 0 leaves the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        // Daemon threads so a handler left waiting cannot keep the JVM alive; the cached pool lets
        // held requests wait without blocking others.
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", StandInServer::handle);
        server.start();
        // Put in the JVM-wide properties so another sandbox's copy of this class can find and stop
        // it.
        System.getProperties().put(KEY, server);
        sServer = server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        // The body is read fully before recording, so the test sees each request complete.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
        }
        URI uri = exchange.getRequestURI();
        // Recorded before any hold, so awaitRequest sees a held request while its response still
        // waits.
        sRequests.add(new Request(exchange.getRequestMethod(), uri.getPath(), uri.getRawQuery(), body.toByteArray()));
        CountDownLatch held = sHeld.get(uri.getPath());
        try {
            // The wait ends on release or after 10 s; which one is not checked, so a timeout still
            // sends the answer.
            if (held != null) held.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Answer answer = sAnswers.get(uri.getPath());
        if (answer == null) answer = new Answer(404, new byte[0], "text/plain");
        exchange.getResponseHeaders().set("Content-Type", answer.contentType);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        if (head) {
            // as a server does, a HEAD answer tells the length its GET would send
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(answer.body.length));
        }
        // A length of -1 tells HttpServer to send no body; e.g. a 2-byte answer goes out to GET
        // with length 2, and to HEAD with -1 and a Content-Length header of 2.
        exchange.sendResponseHeaders(answer.status, head || answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // Closing the stream completes the exchange even when nothing was written.
            if (!head) out.write(answer.body);
        }
    }
}
