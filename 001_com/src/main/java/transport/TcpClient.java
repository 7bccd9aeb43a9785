/*
 * Connects on a background thread with a ten-second limit, then blocks reading until the peer
 * closes or stop closes the socket. Every way the thread can end, a failed connect included,
 * closes the socket and posts the server-exit broadcast to the main thread, unless running was
 * cleared first, which is what stop does before closing.
 */
package transport;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.idea.ActionManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The sending phone's side of the Wi-Fi transfer channel: connects to the receiving phone's
 * {@link HttpFileServer} and holds the connection until {@link #stop()}. When the channel ends
 * otherwise (the peer closed its transfer or can't be reached), ACTION_WIFI_SERVER_EXIT tells the
 * sending screens.
 */
public class TcpClient {
    private static final int CONNECT_TIMEOUT = 10000;
    private final String host;
    private final int port;
    private volatile Socket socket;
    private volatile boolean running;

    public TcpClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void start() {
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                connect();
            }
        }, "thread.transfer.tcpclient").start();
    }

    private void connect() {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            // Published so stop can close it; if stop ran during connect, it found no socket, so
            // the check below closes this one instead.
            socket = s;
            if (!running) {
                s.close();
                return;
            }
            InputStream in = s.getInputStream();
            byte[] buffer = new byte[1024];
            // running is only seen between reads; a blocked read ends when stop closes the socket
            // and the read throws.
            while (running && in.read(buffer) != -1) {
                // nothing is read from the channel; it shows the peer that this phone is there
            }
        } catch (IOException e) {
            // the peer is gone or stop() closed the socket
        } finally {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
            if (running) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ActionManager.sendBroadcast(new Intent(ActionManager.ACTION_WIFI_SERVER_EXIT));
                    }
                });
            }
        }
    }

    public void stop() {
        // Cleared before the close so the reading thread's finally sends no exit broadcast for a
        // stop the app asked for.
        running = false;
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
