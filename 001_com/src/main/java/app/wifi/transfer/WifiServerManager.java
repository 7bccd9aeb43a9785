/*
 * Holds the two device-side servers for Wi-Fi transfer as one lazily built singleton. startServers
 * creates a LiteServer on LITE_PORT with four request handlers and an HttpFileServer on
 * TRANSFER_PORT, then starts both; stopServers clears and stops whichever of them exist.
 */
package app.wifi.transfer;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.wifi.liteserver.ActionHandler;
import com.torbedor.iReader.wifi.liteserver.AssetRequestHandler;
import com.torbedor.iReader.wifi.liteserver.BookListHandler;
import com.torbedor.iReader.wifi.liteserver.LiteServer;
import com.torbedor.iReader.wifi.liteserver.ServerConfig;
import com.torbedor.iReader.wifi.liteserver.UploadHandler;

import transport.HttpFileServer;

public class WifiServerManager {

    public static final int LITE_PORT = 10123;
    public static final int TRANSFER_PORT = 10124;

    private LiteServer liteServer;
    private HttpFileServer transferServer;

    private static WifiServerManager instance;

    /**
     * Creates the single manager on first call; the second null check inside the class lock keeps
     * two racing first callers from building two managers.
     */
    public static WifiServerManager getInstance() {
        if (instance == null) {
            synchronized (WifiServerManager.class) {
                if (instance == null) {
                    instance = new WifiServerManager();
                }
            }
        }
        return instance;
    }

    private WifiServerManager() {
    }

    /**
     * 启动服务器
     */
    public void startServers() {
        // Each call builds new server objects and overwrites both fields, so stopServers only
        // reaches the pair from the latest start.
        ServerConfig config = new ServerConfig();
        config.setPort(LITE_PORT);
        liteServer = new LiteServer(config);
        liteServer.addHandler(new UploadHandler());
        liteServer.addHandler(new AssetRequestHandler());
        liteServer.addHandler(new BookListHandler());
        liteServer.addHandler(new ActionHandler());
        liteServer.start();

        // Listens on TRANSFER_PORT, the port that WifiTransferManager.startServer connects its
        // TcpClient to on the remote host.
        transferServer = new HttpFileServer(TRANSFER_PORT);
        transferServer.start();
    }

    /**
     * 停止服务器
     */
    public void stopServers() {
        // Any exception is logged and swallowed, so a failure while stopping the LiteServer also
        // skips stopping the transfer server.
        try {
            if (liteServer != null) {
                liteServer.clearHandlers();
                liteServer.stop();
            }
            if (transferServer != null) {
                transferServer.stop();
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }
}
