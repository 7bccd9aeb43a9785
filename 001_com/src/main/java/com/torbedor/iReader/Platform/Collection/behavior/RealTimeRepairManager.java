/*
 * Sets up a separate event pipeline under the topic FAILED_RESEND. The constructor picks a cache
 * directory, builds an EventConfig for it, and registers both the config and a matching EventQueue
 * with BEvent. The posting methods wrap record creation in a Runnable handed to BEvent.post, so
 * the queue is written only when BEvent runs that task. triggerUpload asks BEvent's upload timer
 * to act on this config. Everything depends on initConfig having run, because eventQueue and
 * config are assigned only there.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventQueue;
import com.torbedor.iReader.Platform.Collection.behavior.repair.TsvEventRecord;
import com.torbedor.iReader.Platform.Collection.behavior.repair.UploadListener;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import sync.logupload.TopicNames;

import java.io.File;
import java.util.Map;

public class RealTimeRepairManager {

    private EventQueue eventQueue;
    /**
     * Subfolder appended to whichever cache directory is chosen, giving paths like <cache
     * dir>/.mob_analysis_rtime_repair.
     */
    private static final String REPAIR_DIR_NAME = ".mob_analysis_rtime_repair";
    private String logPath;
    private EventConfig config;

    public RealTimeRepairManager() {
        // Prefers the external cache dir and falls back to the internal one if that throws or is
        // unavailable. If
        // both fail, the constructor returns before initConfig, so config and eventQueue stay
        // unset.
        try {
            File externalCacheDir = BEvent.getAppContext().getExternalCacheDir();
            if (externalCacheDir == null) {
                throw new IllegalStateException("External cache dir unavailable");
            }
            logPath = externalCacheDir + File.separator + REPAIR_DIR_NAME;
        } catch (Throwable e) {
            e.printStackTrace();
            try {
                logPath = BEvent.getAppContext().getCacheDir() + File.separator + REPAIR_DIR_NAME;
            } catch (Exception e1) {
                LOG.e(e1);
                return;
            }

        }
        // Reached only after one of the two cache paths resolved, so the folder is created before
        // initConfig hands the path to EventConfig.
        FILE.createDir(logPath);
        initConfig();
    }

    private void initConfig() {
        // Cache size and delay are both 0 and the scene is 5; the records built in postMapEvent
        // and postEvent use the same scene value 5.
        config = new EventConfig.Builder()
                .setLogPath(logPath)
                .setCacheSize(0)
                .setDelayTime(0)
                .setTopic(TopicNames.FAILED_RESEND)
                .setScene(5)
                .setUploadListener(new UploadListener() {
                    @Override
                    public boolean onFail() {
                        LOG.d("realtime2 initParams UploadListener onFail");
                        return false;
                    }

                    @Override
                    public boolean onSuccess() {
                        LOG.d("realtime2 initParams UploadListener onSuccess");
                        return true;
                    }
                })
                .build();
        eventQueue = new EventQueue(config);

        LOG.d("realtime2 RealTimeRepairManager mEventQueue: " + eventQueue + " mConfig: " + config + " mLogPath: " + logPath);

        // Registers the queue under this config, then the config itself; triggerUpload later
        // passes this same config object to BEvent.
        BEvent.addEventQueue(config, eventQueue);
        BEvent.addConfigs(config);
    }

    public void triggerUpload() {
        // Uses the config from initConfig; if the constructor returned early, this is still null.
        BEvent.trigUploadTimer(0, 1, config);
    }

    public void postMapEvent(final String eventId,
                             final Map<String, String> params) {

        BEvent.post(new Runnable() {
            @Override
            public void run() {
                // The record is built only when BEvent runs the task, from the eventId and params
                // references captured at the call; scene 5 matches the config.
                TsvEventRecord record = new TsvEventRecord("", 5, eventId, params);
                eventQueue.addEvent(record);
            }
        });
    }

    public void postEvent(final String eventId,
                          final String value) {

        BEvent.post(new Runnable() {
            @Override
            public void run() {
                // Same flow as postMapEvent, but the record carries a single string value instead
                // of a map.
                TsvEventRecord record = new TsvEventRecord("", 5, eventId, value);
                eventQueue.addEvent(record);
            }
        });
    }
}
