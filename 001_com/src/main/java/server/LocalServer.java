/*
 * register stores a config under its slot and starts the server on first use; start binds a
 * loopback socket and runs an accept loop on a daemon thread, giving each connection its own
 * thread. answer reads the request line and headers, turns a Range header into a start and an
 * exclusive end, and hands the request to the slot 0 config or writes a 404, then closes the
 * socket.
 */
package server;

import android.util.SparseArray;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;

/**
 * A small HTTP server on this device's loopback address that lets web views and players read a
 * book's resources. It starts when the first LayoutConfig registers; requests go to the config
 * of slot 0.
 */
public final class LocalServer {
    private static final LocalServer sInstance = new LocalServer();

    /**
     * Guarded by this; answer reads it under the same lock.
     */
    private final SparseArray<LayoutConfig> mConfigs = new SparseArray<LayoutConfig>();
    /**
     * Volatile so getBaseUrl and isStarted can read it without the lock.
     */
    private volatile ServerSocket mServerSocket;

    private LocalServer() {
    }

    public static LocalServer getInstance() {
        return sInstance;
    }

    public synchronized void register(LayoutConfig config, int slot) {
        mConfigs.put(slot, config);
        start();
    }

    public boolean isStarted() {
        return mServerSocket != null;
    }

    /** The server's address, e.g. "http://127.0.0.1:40123"; empty while it is not started. */
    public String getBaseUrl() {
        ServerSocket socket = mServerSocket;
        return socket == null ? "" : "http://127.0.0.1:" + socket.getLocalPort();
    }

    public String getServerUrl() {
        return getBaseUrl();
    }

    private synchronized void start() {
        if (mServerSocket != null) {
            return;
        }
        try {
            mServerSocket = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            return;
        }
        final ServerSocket server = mServerSocket;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket client = server.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                answer(client);
                            }
                        }, "LocalServer-request").start();
                    } catch (IOException e) {
                        // accept throws when the socket is closed or fails, which ends the loop.
                        return;
                    }
                }
            }
        }, "LocalServer");
        // Daemon, so the accept loop does not keep the process from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    private void answer(Socket client) {
        try {
            InputStream in = new BufferedInputStream(client.getInputStream());
            OutputStream out = new BufferedOutputStream(client.getOutputStream());
            String requestLine = readLine(in);
            int rangeStart = -1;
            int rangeEnd = -1;
            String line;
            while ((line = readLine(in)) != null && line.length() > 0) {
                String lower = line.toLowerCase(Locale.US);
                // Lowercased so any case of "Range: bytes=" matches.
                if (lower.startsWith("range:") && lower.contains("bytes=")) {
                    String range = lower.substring(lower.indexOf("bytes=") + 6).trim();
                    int dash = range.indexOf('-');
                    try {
                        // "bytes=100-199" gives 100 and 200; "bytes=100-" gives 100 and
                        // Integer.MAX_VALUE; "bytes=-500" or a value with no dash throws and falls
                        // back to the whole resource.
                        rangeStart = Integer.parseInt(range.substring(0, dash).trim());
                        String end = range.substring(dash + 1).trim();
                        rangeEnd = end.length() == 0 ? Integer.MAX_VALUE : Integer.parseInt(end) + 1;
                    } catch (RuntimeException e) {
                        rangeStart = -1;
                    }
                }
            }
            // "GET /a.css HTTP/1.1" gives "/a.css"; a missing request line gives "/".
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            String target = parts.length > 1 ? parts[1] : "/";
            LayoutConfig config;
            synchronized (this) {
                config = mConfigs.get(0);
            }
            if (config == null || !config.isReady()) {
                HttpResponses.writeError(out, target);
            } else {
                // A config without range support always gets the whole resource.
                if (!config.supportsRange()) {
                    rangeStart = -1;
                }
                config.writeResource(out, target, rangeStart, rangeEnd);
            }
            // out is buffered, so nothing reaches the client until this flush.
            out.flush();
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        // Reads byte by byte up to LF and drops CR, so a header line ending in CR LF comes back
        // without either.
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        // null only when the stream ends before any byte; a blank line gives "", which ends the
        // header loop.
        return c == -1 && line.length() == 0 ? null : line.toString();
    }
}
