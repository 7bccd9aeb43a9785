/*
 * Runs the long-lived TCP connection to the push server. connect() fetches a numeric device id
 * over HTTP if none is stored, then asks an HTTP route endpoint for a host:port and opens a
 * blocking SocketChannel. It then reads a meta packet, sends an auth packet and drains offline
 * messages before marking the client ready. Each frame on the wire is a 2-byte unsigned big-endian
 * length, followed by a body that starts with group and code bytes; readPacket() and writePacket()
 * handle this framing, and PacketParser and OutboundPacket handle the body. The device id is saved
 * as JSON in preferences and files, and restored when the singleton is created.
 */
package com.torbedor.nocket.core;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import http.HttpClient;
import app.util.AppLog;
import app.message.MessageIdHistory;
import app.message.MessageInfo;
import app.message.MessageListener;
import app.protocol.PacketTypes.ErrorPacket;
import app.protocol.PacketTypes.MessagePacket;
import app.protocol.PacketTypes.MetaPacket;
import app.protocol.InboundPacket;
import app.protocol.OutboundMessages.AuthPacket;
import app.protocol.OutboundMessages.MessageAckPacket;
import app.protocol.OutboundPacket;
import app.protocol.PacketParser;

/**
 * TCP长连接客户端
 */
public class SocketClient {

    private static final String TAG = "d";

    private static final String HOST = "push.example";

    /**
     * 服务端口
     */
    private static final int PORT = 8082;

    private static final int PROTOCOL_VERSION = 1;

    public static String appId = "YOUR_APP_ID";

    public static String appName = "YOUR_APP_ID";

    private static final String deviceModel = android.os.Build.MODEL;//设备型号 , 自定义的请求参数

    /**
     * Zero means no id yet, and connect() then fetches one. Only values above 0 are turned into a
     * string by getDeviceIdString().
     */
    private long deviceId;

    private SocketChannel socketChannel;

    /**
     * A plain ArrayList with no locking; readOffline() calls these listeners on the connecting
     * thread.
     */
    private List<MessageListener> listeners = new ArrayList<MessageListener>();

    /**
     * Set by connect(); sendAsync() posts to it, so connect() must have run before anything is
     * sent.
     */
    protected Handler handler = null;

    static {
        //保证了 InetSocketAddress 返回的 ip 是V4
        System.setProperty("java.net.preferIPv6Addresses", "false");
    }

    /**
     * Holder idiom: the instance is built on the first getInstance() call, and its constructor
     * reads the stored id through NocketHub's Context. That Context must exist by then, or the
     * restore fails and is only logged.
     */
    private static class InstanceHolder {
        private static SocketClient INSTANCE = new SocketClient();
    }

    public static SocketClient getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private SocketClient() {
        restoreDeviceId();
    }

    public void addListener(MessageListener listener) {
        listeners.add(listener);
    }

    /**
     * Prefers the app's external cache directory when external storage is mounted or not
     * removable. If that lookup throws, it builds the same path by hand under the external storage
     * root, with "/sdcard" as the root if even that fails. Otherwise it uses the internal cache
     * directory. A missing directory is created.
     */
    private String getCacheDirPath(Context context) {
        File cacheDir;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            String sdPath = "/sdcard";
            try {
                cacheDir = context.getExternalCacheDir();
            } catch (Throwable t) {
                try {
                    sdPath = Environment.getExternalStorageDirectory().toString();
                } catch (Throwable t2) {
                    AppLog.error(TAG, t2);
                }
                cacheDir = new File(sdPath + "/Android/data/" + context.getPackageName() + "/cache");
            }
        } else {
            cacheDir = context.getCacheDir();
        }

        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir.getAbsolutePath();
    }

    /**
     * Lookup order is the cache-directory device file, then the path from getStorageRoot(), then
     * the preference value. The first non-empty result wins.
     */
    private String loadSavedToken() {
        String token = readFile(getDeviceFilePath());
        if (TextUtils.isEmpty(token)) {
            token = readFile(getStorageRoot());
            if (TextUtils.isEmpty(token)) {
                token = RemoteConfig.getInstance().getString("key_nocket_socket_token", "");
            }
        }
        return token;
    }

    public static final String DEVICE_FILE_SUFFIX = ".nocket_device";

    private static final String KEY_DEVICE_ID = "device_id";

    private String getDeviceFilePath() {
        Context context = NocketHub.getInstance().getContext();
        String path = getCacheDirPath(context);
        // The file name is the suffix followed by the package name's hashCode, so each package
        // gets its own file in the same directory.
        return path + File.separator + DEVICE_FILE_SUFFIX + context.getPackageName().hashCode();
    }

    /**
     * Joins all lines with the line breaks dropped. A missing file gives an empty string, and a
     * read error returns whatever was read before it.
     */
    private String readFile(String filePath) {
        String token = "";
        File tokenFile = new File(filePath);
        if (tokenFile.exists()) {
            FileReader fr = null;
            BufferedReader br = null;
            try {
                fr = new FileReader(tokenFile);
                br = new BufferedReader(fr);
                String line;
                while ((line = br.readLine()) != null) {
                    token += line;
                }
            } catch (Exception e) {
                AppLog.error(TAG, e);
            } finally {
                if (fr != null) {
                    try {
                        fr.close();
                    } catch (Throwable t) {
                        AppLog.error(TAG, t);
                    }
                }
                if (br != null) {
                    try {
                        br.close();
                    } catch (Throwable t) {
                        AppLog.error(TAG, t);
                    }
                }
            }
        }
        return token;
    }

    /**
     * Writes the same JSON, for example {"device_id":12345}, to each place loadSavedToken() reads,
     * so any one surviving copy restores the id.
     */
    private void saveDeviceId() {
        try {
            JSONObject json = new JSONObject();
            json.put(KEY_DEVICE_ID, deviceId);

            //保存到sharedPreferences
            RemoteConfig.getInstance().putString("key_nocket_socket_token", json.toString());
            //保存到本地文件
            writeFile(getDeviceFilePath(), json.toString());

            //保存到公共区域文件
            writeFile(getStorageRoot(), json.toString());

        } catch (Exception e) {
            if (e != null) {
                AppLog.error(TAG, e);
            }
        }
    }

    public static String getStorageRoot() {
        return NocketHub.getInstance().getToken();
    }

    private void writeFile(String filePath, String content) {
        FileWriter writer = null;
        BufferedWriter bw = null;
        try {
            File tokenFile = new File(filePath);
            writer = new FileWriter(tokenFile);
            bw = new BufferedWriter(writer);
            bw.write(content);
            bw.flush();
        } catch (Exception e) {
            AppLog.error(TAG, e);
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (Exception e) {
                    AppLog.error(TAG, e);
                }
            }
        }
    }

    public String getDeviceIdString(){
        return deviceId > 0 ? String.valueOf(deviceId) : "";
    }

    private void restoreDeviceId() {
        try {
            String json = loadSavedToken();
            if (!TextUtils.isEmpty(json)) {
                JSONObject jsonObject = new JSONObject(json);
                // optLong gives 0 when the key is missing or unparsable, which connect() treats as
                // no id.
                deviceId = jsonObject.optLong(KEY_DEVICE_ID);
            }
        } catch (Exception e) {
            AppLog.error(TAG, e);
        }
    }

    public void stop() {
        // The ready flag is cleared before the socket is closed, so isConnectReady() turns false
        // first.
        connected = false;
        closeSocket();
    }

    /**
     * authorize了，有meta返回了，就认为connect ready，否则就是not ready
     */
    private boolean connected = false;

    public boolean isConnectReady() {
        return connected;
    }

    /**
     * Does blocking HTTP and socket I/O, so it must run off the main thread. Any failure,
     * including a NocketException from one of the steps, is rethrown as a NocketException, and
     * connected stays false.
     */
    public void connect(Handler handler) {
        this.handler = handler;
        try {
            connected = false;
            // A newly fetched id is saved and handed to NocketPushAgent before routing, because
            // fetchRoute() sends it as "did".
            if (deviceId == 0) {
                deviceId = fetchDeviceId();
                saveDeviceId();
                NocketPushAgent.getInstance().setCid(getDeviceIdString());
            }

            String route = fetchRoute();
            String[] hostAndPort = route.split(":");

            socketChannel = SocketChannel.open(new InetSocketAddress(hostAndPort[0], Integer.parseInt(hostAndPort[1])));
            // The order is fixed: the server's meta packet is read before auth is written, and
            // offline messages are read until the end-marker packet arrives.
            readMeta();
            authorize();
            readOffline();
            connected = true;
        } catch (Throwable e) {
            throw new NocketException("connect to comet error " + e);
        }
    }


    private void authorize() {
        AppLog.debug("authorize deviceId:" + deviceId);
        writePacket(new AuthPacket(PROTOCOL_VERSION, appId, deviceId, NocketHub.getInstance().getChannel(),
                NocketHub.getInstance().getDeviceId(), deviceModel));
    }

    private void readMeta() {
        InboundPacket packet = readPacket();
        // Code 2 is the only accepted first packet. Its count is stored in RemoteConfig under the
        // heartbeat period key.
        if (packet == null || packet.getCode() != 2) {
            throw new NocketException("read meta error");
        }
        MetaPacket metaPacket = (MetaPacket) packet;
        AppLog.debug("readMeta:" + metaPacket.getCount());
        long period = metaPacket.getCount();
        RemoteConfig.getInstance().putLong("key_nocket_heart_beat_period", period, 3 * 60L);
    }

    private void readOffline() {
        AppLog.debug("readOffline:");
        List<MessageInfo> offlines = new ArrayList<MessageInfo>();
        // Loops until a code 4 packet arrives. Code 1 with error code 1 clears the stored device
        // id and aborts connect(), code 3 packets are collected, and null packets are skipped.
        while (true) {
            InboundPacket packet = readPacket();
            if (packet == null) {
                continue;
            }
            if (packet.getCode() == 1) {
                ErrorPacket errorPacket = (ErrorPacket) packet;
                if (errorPacket.getErrorCode() == 1) {
                    resetDeviceId();
                    throw new NocketException("device id illegal");
                }
            }
            if (packet.getCode() == 3) {
                MessageInfo message = ((MessagePacket) packet).getMessage();
                offlines.add(message);
            }
            if (packet.getCode() == 4) {
                // The whole batch is acked, but only messages for which recordMessageId returns
                // true are delivered. Ids already in the history are acknowledged again without
                // being redelivered.
                if (!offlines.isEmpty()) {
                    sendAckList(offlines);
                    List<MessageInfo> newMessages = new ArrayList<MessageInfo>();
                    for (MessageInfo message : offlines) {
                        if (MessageIdHistory.getInstance().recordMessageId(message)) {
                            newMessages.add(message);
                        }
                    }
                    if (!newMessages.isEmpty()) {
                        for (MessageListener listener : listeners) {
                            listener.onMessages(newMessages);
                        }
                    }
                }
                for (MessageListener listener : listeners) {
                    listener.onDisconnected();
                }
                break;
            }
        }
    }

    /**
     * Persists 0 so the next connect() fetches a new id.
     */
    public void resetDeviceId() {
        deviceId = 0;
        saveDeviceId();
    }

    public void sendAck(MessageInfo message) {
        List<MessageInfo> messages = new ArrayList<MessageInfo>();
        messages.add(message);
        sendAckList(messages);
    }

    /**
     * Builds three parallel arrays, where index i holds message i's id, job id and tag.
     */
    private void sendAckList(List<MessageInfo> messages) {
        long[] ids = new long[messages.size()];
        long[] jobIds = new long[messages.size()];
        String[] msgIds = new String[messages.size()];
        for (int i = 0; i < messages.size(); i++) {
            MessageInfo msg = messages.get(i);
            ids[i] = msg.getId();
            jobIds[i] = msg.getJobId();
            msgIds[i] = msg.getTag();
        }
        MessageAckPacket ack = new MessageAckPacket(appId, messages.size(), ids, jobIds, msgIds);
        sendAsync(ack);
    }

    /**
     * The write runs on the handler's thread. A failed write posts onSendError() as a separate
     * task on the same handler instead of calling it from the catch block.
     */
    public void sendAsync(final OutboundPacket packet) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    writePacket(packet);
                } catch (Exception e) {
                    AppLog.error(TAG, e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            SocketThreadManager.getInstance().onSendError();
                        }
                    });
                }
            }
        });
    }

    private String buildUrl(String path) {
        return String.format("http://%s:%s%s", HOST, PORT, path);
    }

    /**
     * 获取设备id
     */
    private long fetchDeviceId() {
        String url = buildUrl("/api/id/device");
        return HttpClient.create(url).requestJson().optLong(KEY_DEVICE_ID);
    }

    /**
     * 获取长连接的路由
     */
    private String fetchRoute() {
        String url = buildUrl("/api/route/hash");
        String deviceId = getDeviceIdString();
        JSONObject result = HttpClient.create(url)
                .addParam("did", deviceId)
                .addParam("pid", appId)
                .requestJson();
        AppLog.debug("getRoute:" + result);
        // A reply without ok=true aborts connect() with the server's reason text in the message.
        if (!result.optBoolean("ok")) {
            throw new NocketException(String.format("get route error: %s", result.optString("reason")));
        }
        return result.optString("addr");
    }

    public boolean isSocketConnected() {
        return socketChannel != null && socketChannel.isConnected();
    }

    /**
     * Blocking read of one frame; a read result of -1 means end of stream. Every failure,
     * including parser errors, comes out as a NocketException.
     */
    public InboundPacket readPacket(){
        ByteBuffer lengthBuffer = ByteBuffer.allocate(HEADER_BYTES);
        try {
            // read() 一次不一定读满，循环直到读满长度头
            while(lengthBuffer.position() < HEADER_BYTES) {
                if (socketChannel.read(lengthBuffer) < 0){
                    throw new NocketException("socket closed when reading");
                }
            }

            /**
             * 读满后 lengthBuffer 的 position == 2，取出长度之前一定要先flip
             */
            ((Buffer) lengthBuffer).flip();

            // Masking with 0xffff reads the length unsigned, so bodies of up to 65535 bytes are
            // accepted; for example, header bytes 0x01 0x00 give 256.
            int bodyLength = lengthBuffer.getShort() & 0xffff;
            ByteBuffer bodyBuffer = ByteBuffer.allocate(bodyLength);
            while (bodyBuffer.position() < bodyLength){
                if (socketChannel.read(bodyBuffer) < 0){
                    throw new NocketException("socket closed when reading");
                }
            }
            ((Buffer) bodyBuffer).flip();
            // Returns null for a body PacketParser does not map to a packet; readOffline() skips
            // such nulls.
            InboundPacket packet = PacketParser.parse(bodyBuffer);
            if (packet != null) {
                packet.readBody();
            }
            return packet;
        } catch (Throwable e) {
            throw new NocketException("read socket error");
        }
    }

    public void writePacket(OutboundPacket packet){
        if (!isSocketConnected()) {
            throw new NocketException("socket is not connected when write");
        }
        // 256 * 256 = 65536 bytes, which is 2 header bytes plus the largest length the header can
        // express.
        ByteBuffer buffer = ByteBuffer.allocate(256 * 256);

        //第一个short字节填充 packet.body 的长度, 此处先填充0，在后面填充真实长度
        buffer.putShort((short)0);

        byte type = packet.getGroup();
        //第3个字节填充 Packet.group
        buffer.put(type);

        //第4个字节填充 Packet.code
        buffer.put(packet.getCode());

        packet.setBuffer(buffer);

        //第5个字节开始写入 body,
        packet.writeBody();

        //计算body长度
        short bodyLength = (short) (buffer.position() - HEADER_BYTES);
        //在第0个字节处，更新填入body的长度值
        buffer.putShort(0, bodyLength);

        ((Buffer) buffer).flip();

        try {
            // The channel is never switched to non-blocking, so one write() call sends the whole
            // frame.
            socketChannel.write(buffer);
            AppLog.info("write success " + this + " getName:" + Thread.currentThread().getName() + " id:" + Thread.currentThread().getId());
        } catch (IOException e) {
            throw new NocketException("write socket error");
        }
    }

    /**
     * Size of the length prefix; both readPacket() and writePacket() assume it matches the single
     * short they read and write.
     */
    private static final int HEADER_BYTES = 2;

    /**
     * Also saves MessageIdHistory, so ids recorded in readOffline() persist; errors are only
     * logged.
     */
    public void closeSocket() {
        try {
            if (socketChannel != null && socketChannel.isOpen()) {
                socketChannel.close();
            }
            MessageIdHistory.getInstance().saveToStorage();
        } catch (Throwable t) {
            AppLog.error(TAG, t);
        }
    }

}
