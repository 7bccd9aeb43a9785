/*
 * Owns at most one WriteThread, created by start and dropped by stop(true); that thread connects
 * through SocketClient, schedules heartbeats and starts one ReadThread per connection. Work on the
 * connection goes through the write thread's handler: reconnect and disconnect, when called from
 * another thread, repost themselves there. A read failure not caused by disconnect reports the hub
 * offline and makes the write thread disconnect and connect again. A failed connect is retried
 * after RETRY_DELAY.
 */
package com.torbedor.nocket.core;

import app.message.ConnectionStateListener;
import app.message.MessageIdHistory;
import app.message.MessageInfo;
import app.protocol.InboundPacket;
import app.protocol.OutboundMessages.HeartbeatPacket;
import app.protocol.PacketTypes.MessagePacket;
import app.util.AppLog;

/**
 * Runs the push connection: a write thread connects, sends heartbeats and acks, and a read thread
 * hands incoming messages to NocketHub. A lost connection is retried after a delay.
 */
public class SocketThreadManager {

    private static final long RETRY_DELAY = 30 * 1000L;
    private static final SocketThreadManager INSTANCE = new SocketThreadManager();

    private WriteThread writeThread;

    public static SocketThreadManager getInstance() {
        return INSTANCE;
    }

    public synchronized void start() {
        if (writeThread == null) {
            writeThread = new WriteThread();
            writeThread.start();
        } else {
            // A second start connects again at once on the existing thread; connect returns early
            // if a connection is already ready.
            writeThread.reconnect(0);
        }
    }

    public synchronized WriteThread getWriteThread() {
        return writeThread;
    }

    /**
     * Drops the connection; with quit the threads end too, else the next start reuses them.
     */
    public synchronized void stop(boolean quit) {
        if (writeThread != null) {
            writeThread.disconnect();
            if (quit) {
                final WriteThread thread = writeThread;
                // shutdown is posted after disconnect has been posted or run on the same handler,
                // so the connection is dropped before the thread ends. The field is cleared so
                // that the next start builds a new thread.
                thread.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        thread.shutdown();
                    }
                });
                writeThread = null;
            }
        }
    }

    public synchronized void onSendError() {
        if (writeThread != null) {
            writeThread.stopReading();
        }
    }

    public synchronized void onConnectionChanged(boolean connected) {
        if (writeThread == null) {
            return;
        }
        if (connected) {
            writeThread.reconnect(0);
        } else {
            writeThread.disconnect();
        }
    }

    public static class WriteThread extends WorkerThread {

        private ReadThread readThread;
        private final Runnable connectTask = new Runnable() {
            @Override
            public void run() {
                connect();
            }
        };
        private final Runnable heartbeatTask = new Runnable() {
            @Override
            public void run() {
                SocketClient client = SocketClient.getInstance();
                if (client.isConnectReady()) {
                    client.sendAsync(new HeartbeatPacket());
                    // The heartbeat reschedules itself only while the connection is ready; once it
                    // is not, the chain stops until the next connect posts it again. The period is
                    // stored in seconds with a default of 180, which gives 180,000 ms.
                    handler.postDelayed(this, heartbeatPeriod());
                }
            }
        };

        WriteThread() {
            super("nocket-write");
        }

        @Override
        protected void onThreadReady() {
            connect();
        }

        private long heartbeatPeriod() {
            return RemoteConfig.getInstance().getLong("key_nocket_heart_beat_period", 3 * 60L) * 1000L;
        }

        private void connect() {
            // No network, or a connection that is already ready, makes this do nothing, so
            // repeated reconnect calls do not open another socket while one is ready.
            if (!NetworkHelper.getInstance().isConnected() || SocketClient.getInstance().isConnectReady()) {
                return;
            }
            try {
                SocketClient.getInstance().connect(handler);
            } catch (NocketException e) {
                AppLog.error("SocketThreadManager", e);
                reconnect(RETRY_DELAY);
                return;
            }
            // On success the hub is told first; then a new ReadThread starts and the first
            // heartbeat is scheduled one period later.
            NocketHub.getInstance().notifyState(ConnectionStateListener.STATE_ONLINE);
            NocketHub.getInstance().onConnected();
            readThread = new ReadThread(this);
            readThread.start();
            handler.postDelayed(heartbeatTask, heartbeatPeriod());
        }

        void reconnect(final long delay) {
            if (Thread.currentThread() != this) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        reconnect(delay);
                    }
                });
                return;
            }
            // Removing the pending task first keeps at most one connect queued. For example,
            // reconnect(0) while a 30 s retry is waiting replaces it with an immediate try.
            handler.removeCallbacks(connectTask);
            handler.postDelayed(connectTask, delay);
        }

        void disconnect() {
            if (Thread.currentThread() != this) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        disconnect();
                    }
                });
                return;
            }
            handler.removeCallbacks(connectTask);
            handler.removeCallbacks(heartbeatTask);
            if (readThread != null) {
                // The read thread is marked stopped before the client stops, so a read failure
                // after this point is not reported as a lost connection and does not start another
                // reconnect.
                readThread.stopped = true;
                readThread = null;
            }
            SocketClient.getInstance().stop();
        }

        /**
         * Ends the current connection and connects again, so a changed account or a failed send
         * starts over on a new socket.
         */
        public void stopReading() {
            // Disconnect and reconnect run in one posted task, in that order, so the new connect
            // starts after the old socket has been stopped.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    disconnect();
                    reconnect(0);
                }
            });
        }

        @Override
        public void onStateChanged(int newState) {
        }
    }

    static class ReadThread extends Thread {

        /**
         * Volatile because the write thread sets it while this thread is looping.
         */
        volatile boolean stopped;
        private final WriteThread owner;

        ReadThread(WriteThread owner) {
            super("nocket-read");
            this.owner = owner;
        }

        @Override
        public void run() {
            SocketClient client = SocketClient.getInstance();
            while (!stopped) {
                InboundPacket packet;
                try {
                    packet = client.readPacket();
                } catch (NocketException e) {
                    if (!stopped) {
                        NocketHub.getInstance().notifyState(ConnectionStateListener.STATE_OFFLINE);
                        NocketHub.getInstance().onDisconnected();
                        owner.stopReading();
                    }
                    return;
                }
                if (packet instanceof MessagePacket) {
                    MessageInfo message = ((MessagePacket) packet).getMessage();
                    // Every message is acked, even a repeat, but only one whose id recordMessageId
                    // accepts is handed to the hub.
                    client.sendAck(message);
                    if (MessageIdHistory.getInstance().recordMessageId(message)) {
                        NocketHub.getInstance().onMessage(message);
                    }
                }
            }
        }
    }
}
