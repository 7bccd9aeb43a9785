/*
 * Buffers events in memory and appends them, one log line each, to a file named mob_analysis.sjbd
 * in the config's log path or, failing that, in BEvent.sLogPath. addEventAndFlush numbers each
 * event within its session, then calls flushToFile, which writes the whole buffer once it holds
 * cacheSize events or when forced. A file already over 100 KB is renamed to a unique backup before
 * writing, and an upload is triggered through BEvent. Lines are encoded unless
 * RepairSettings.DEBUG is set, and readers such as UcEventCollector must use the same setting.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

import org.json.JSONObject;

public class EventQueue {

    /**
     * 102400 bytes. The size is checked before each write, so the file can pass this limit by one
     * batch before the next flush rotates it.
     */
    private static final int MAX_FILE_SIZE = 1024 * 100;
    /**
     * Used only when the queue has no config.
     */
    private static final int DEFAULT_CACHE_SIZE = 10;

    private EventConfig config;
    private Queue<BaseEvent> events = new LinkedList<>();
    /**
     * Sequence number stamped on events; a SessionEvent resets it to 0.
     */
    private int sessionSeq;


    /**
     * Without a config, events are flushed in batches of 10 to BEvent.sLogPath, and each new file
     * begins with a header line.
     */
    public EventQueue() {
    }


    public EventQueue(EventConfig config) {
        this.config = config;
    }


    public void addEvent(BaseEvent event) {
        addEventAndFlush(event, false);
    }


    /**
     * Synchronized so that numbering and flushing for one event are not interleaved with another
     * caller. A SessionEvent followed by two other events get sn 0, 1 and 2; the next SessionEvent
     * gets 0 again.
     */
    public synchronized void addEventAndFlush(BaseEvent event, boolean isForceFlush) {

        if (event instanceof SessionEvent) {
            LOG.d("new session reset");
            sessionSeq = 0;
        } else {
            sessionSeq++;
        }
        //sn
        event.sn = sessionSeq;
        events.offer(event);
        flushToFile(isForceFlush);
    }


    public void flushToFile(boolean isForceFlush) {
        FileOutputStream fos;
        EncodedOutputStream encodedOutputStream = null;
        try {
            int cacheSize;
            if (config == null) {
                cacheSize = DEFAULT_CACHE_SIZE;
            } else {
                cacheSize = config.getCacheSize();
            }

            LOG.dRealtime(config, "realtime2 EventQueue this: " + this + " flushToFile mConfig: " + config + " cacheSize: " + cacheSize + " mEventList.size: " + events.size());
            // A cache size of 0 or less makes this true on every call. With the default of 10,
            // nine adds only queue and the tenth writes all ten.
            if (isForceFlush || events.size() >= cacheSize) {
                String fileDir;
                boolean bNewFile = false;
                boolean appData;
                // appData marks the fallback directory; only files there get a header line.
                if (config == null || TextUtils.isEmpty(config.getLogPath())) {
                    fileDir = BEvent.sLogPath;
                    appData = true;
                } else {
                    fileDir = config.getLogPath();
                    appData = false;
                }
                String name = "mob_analysis.sjbd";
                String path = fileDir + File.separator + name;
                File file = new File(path);
                if (file.exists()) {
                    LOG.d("cache file exist " + file.getAbsolutePath());
                } else {
                    LOG.d("cache file not exist create " + file.getAbsolutePath());
                    file.createNewFile();
                    bNewFile = true;
                }


                LOG.dRealtime(config, "realtime2 EventQueue this: " + this + " flushToFile length: " + file.length() + " FILE_MAX_SIZE: " + MAX_FILE_SIZE);
                // The length is read after the file may just have been created, so a new file is 0
                // bytes and never rotated here.
                if (file.length() > MAX_FILE_SIZE) {
                    LOG.d("cache file too large,backUpFile...");
                    String backUpFile;
                    if (config == null || TextUtils.isEmpty(config.getLogPath())) {
                        backUpFile = BEvent.sLogPath + File.separator + "mob_analysis_" + UUID.randomUUID() + ".sjbd";
                    } else {
                        backUpFile = config.getLogPath() + File.separator + "mob_analysis_" + UUID.randomUUID() + ".sjbd";
                    }

                    LOG.dRealtime(config, "realtime2 EventQueue this: " + this + " flushToFile backUpFile: " + backUpFile);
                    // Moving the full file aside lets writing go on into a fresh empty file. The
                    // random UUID in the backup name keeps earlier backups from being overwritten.
                    FILE.rename(path, backUpFile);
                    file.createNewFile();
                    bNewFile = true;
                    BEvent.trigUploadTimer(0, 2, config);
                }

                //写入到文件的实际内容添加编码
                //打开文件
                fos = new FileOutputStream(path, true);
                PrintWriter tempPrinter;
                // This choice must match the decoding in readers of the file, such as
                // UcEventCollector.readCacheFile.
                if (!RepairSettings.DEBUG) {
                    encodedOutputStream = new EncodedOutputStream(fos);
                    tempPrinter = new PrintWriter(encodedOutputStream);
                } else {
                    tempPrinter = new PrintWriter(fos);
                }
                // The header goes once at the top of a file that was just created or rotated, and
                // only in the fallback directory.
                if (bNewFile && appData) {
                    tempPrinter.println(buildHeader());
                }
                BaseEvent baseEvent;
                // Drains the whole queue; the flush after each line pushes every event to the file
                // as it is written.
                while ((baseEvent = events.poll()) != null) {
                    tempPrinter.println(baseEvent.toLogLine());
                    tempPrinter.flush();

                }
                // Closing the writer also closes the encoding stream and the file stream beneath
                // it.
                tempPrinter.close();

            }
        } catch (Exception e) {
            // Failures are only logged; events not yet polled stay queued and are written by a
            // later flush.
            LOG.e("flushToFile::", e);
        }
    }


    /**
     * Builds the first line of a file in the fallback directory. An error while filling it is
     * swallowed, so the returned object may hold only the keys put before the error. Its sn is 0,
     * the same value a SessionEvent receives.
     */
    private String buildHeader() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "header");
            jsonObject.put("session_id", SPHelperTemp.getInstance().getString("session_id", ""));
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("sn", 0);
            jsonObject.put("package_name", DeviceParams.getPackageName(BEvent.getAppContext()));
            jsonObject.put("app_version", Device.APP_UPDATE_VERSION);
            jsonObject.put("device_id", Account.getInstance().getUserId());
            jsonObject.put("user_id", Account.getInstance().getUserName());
            jsonObject.put("rgt", "7");
            jsonObject.put("channel_id", Device.CHANNEL_ID);
            jsonObject.put("channel_id2", "");
            jsonObject.put("channel_inner", "");
            jsonObject.put("app_platform", Device.APP_PLATFORM);
        } catch (Throwable t) {

        }
        return jsonObject.toString();
    }


}
