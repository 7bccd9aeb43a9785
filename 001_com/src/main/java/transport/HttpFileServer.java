/*
 * Runs a listening socket on its own thread and starts one reading thread per accepted connection;
 * the shared clients list, guarded by its own lock, holds every open connection. A connection's
 * thread reads until the peer closes, then closes and removes the socket and, while the server is
 * still running, posts the exit broadcast to the main thread. stop clears running first, so
 * connections it closes send no broadcast, then closes every client and the listening socket,
 * which ends the accept loop.
 */
package transport;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.idea.ActionManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * The transfer channel of Wi-Fi book transfer: listens on its port and holds each connection that
 * a sending phone's {@link TcpClient} opens, until the peer or {@link #stop()} closes it. A phone
 * that leaves is told with ACTION_WIFI_CLIENT_EXIT, its address as "device" (as the upload actions
 * name it).
 */
public class HttpFileServer {
    private final int port;
    private final List<Socket> clients = new ArrayList<Socket>();
    private volatile ServerSocket serverSocket;
    private volatile boolean running;

    public HttpFileServer(int port) {
        this.port = port;
    }

    public void start() {
        running = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "thread.transfer.server");
        thread.start();
    }

    private void acceptLoop() {
        try {
            ServerSocket server = new ServerSocket();
            // Reuse must be set before bind; it lets a new server take the port while a socket
            // from an earlier run still lingers on it.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(port));
            serverSocket = server;
            while (running) {
                // accept blocks until a peer connects; closing the server socket in stop makes it
                // throw, which ends the loop through the catch.
                final Socket socket = server.accept();
                synchronized (clients) {
                    clients.add(socket);
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        hold(socket);
                    }
                }, "thread.transfer.client").start();
            }
        } catch (IOException e) {
            // the socket was closed by stop(), or the port is taken
        }
    }

    private void hold(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[1024];
            while (in.read(buffer) != -1) {
                // the channel carries no data that is used; it stays open while the peer is there
            }
        } catch (IOException e) {
            // the connection was closed
        } finally {
            close(socket);
            // Removal under the lock keeps stop's loop from seeing the list change while it
            // iterates.
            synchronized (clients) {
                clients.remove(socket);
            }
            if (running) {
                final String device = socket.getInetAddress().toString();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(ActionManager.ACTION_WIFI_CLIENT_EXIT);
                        intent.putExtra("device", device);
                        ActionManager.sendBroadcast(intent);
                    }
                });
            }
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public void stop() throws IOException {
        running = false;
        synchronized (clients) {
            for (Socket socket : clients) {
                close(socket);
            }
            clients.clear();
        }
        ServerSocket server = serverSocket;
        serverSocket = null;
        if (server != null) {
            server.close();
        }
    }
}
