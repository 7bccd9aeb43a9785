package transport;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The sending phone's side of the Wi-Fi transfer channel: connects to the receiving phone's
 * {@link HttpFileServer} and holds the connection until {@link #stop()}.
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
            socket = s;
            if (!running) {
                s.close();
                return;
            }
            InputStream in = s.getInputStream();
            byte[] buffer = new byte[1024];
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
        }
    }

    public void stop() {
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
