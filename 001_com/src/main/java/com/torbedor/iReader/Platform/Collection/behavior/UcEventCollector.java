/*
 * Collects UC events in a cache directory and sends them through BEvent, either one at a time or
 * as one batch read back from the cache file. The constructor picks the directory. initConfig then
 * builds an EventConfig with cache size 0 and delay 0, and registers it with BEvent together with
 * a new EventQueue. enqueueParams writes events through that queue into mob_analysis.sjbd.
 * uploadCache reads that file back as a bracketed, comma-joined list and posts it, and a
 * successful upload deletes the whole directory. The public methods after the constructor rely on
 * config and queue having been built.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import android.text.TextUtils;

import com.torbedor.iReader.Platform.Collection.behavior.repair.EncodedInputStream;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventQueue;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventUploader2;
import com.torbedor.iReader.Platform.Collection.behavior.repair.KafkaEvent;
import com.torbedor.iReader.Platform.Collection.behavior.repair.RepairSettings;
import com.torbedor.iReader.Platform.Collection.behavior.repair.UploadListener;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import sync.logupload.TopicNames;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

public class UcEventCollector {

    /**
     * Path of the .mob_analysis_uc_event directory; it is also config's log path, so the queue's
     * cache file and its rotated backups all live here and are all removed when onSuccess deletes
     * it.
     */
    private String      cacheDir;
    private EventConfig config;
    private EventQueue  queue;


    /**
     * Tries the external cache first and falls back to the internal cache if that throws or is
     * unavailable. If both fail, the constructor returns early and config and queue stay null.
     */
    public UcEventCollector() {
        try {
            File externalCacheDir = BEvent.getAppContext().getExternalCacheDir();
            if (externalCacheDir == null) {
                throw new IllegalStateException("External cache dir unavailable");
            }
            cacheDir = externalCacheDir + File.separator + ".mob_analysis_uc_event";
        } catch (Throwable e) {
            LOG.e("getExternalCacheDir fail", e);
            try {
                cacheDir = BEvent.getAppContext().getCacheDir() + File.separator + ".mob_analysis_uc_event";
            } catch (Exception e1) {
                LOG.e("getCacheDir fail", e);
                return;
            }
        }

        // Created before initConfig so the queue has a directory for its cache file.
        FILE.createDir(cacheDir);
        initConfig();
    }


    private void initConfig() {
        // A cache size of 0 makes EventQueue.flushToFile's check "size >= cacheSize" true on every
        // add, so each enqueued event goes to the file at once instead of waiting in memory.
        config = new EventConfig.Builder().setLogPath(cacheDir)
                .setCacheSize(0)// 设置实时
                .setDelayTime(0)
                .setScene(EventConfig.SCENE_UC_EVENT)
                .setTopic(TopicNames.READING_PARTY_PLAY)
                .setUploadListener(new UploadListener() {
                    @Override
                    public boolean onFail() {
                        return false;
                    }


                    @Override
                    public boolean onSuccess() {
                        // Deletes the cache file and any rotated mob_analysis_*.sjbd backups
                        // together, so a batch that was uploaded is not read and sent again by
                        // uploadCache.
                        FILE.deleteDirectory(new File(cacheDir));
                        return true;
                    }
                })
                .build();
        
        queue = new EventQueue(config);
        FILE.createDir(cacheDir);
        // Hands the config and its queue to BEvent; triggerUpload later passes the same config
        // back to BEvent.
        BEvent.addEventQueue(config, queue);
    }


    public EventConfig getConfig() {
        return config;
    }


    /**
     * 实时打点
     */
    public void postParams(Map<String, String> params) {
        // Sends the params at once as a KafkaEvent, bypassing the queue and the cache file, so
        // nothing posted here is kept for uploadCache.
        KafkaEvent tsvRecord = new KafkaEvent(TopicNames.READING_PARTY_PLAY, params);
        EventUploader2 uploader = new EventUploader2(tsvRecord, config);
        BEvent.post(uploader);
    }


    /**
     * 上传所有的留档的
     */
    public void uploadCache() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[");
        stringBuilder.append(readCacheFile());
        stringBuilder.append("]");
        // Lines {"a":1} and {"b":2} become [{"a":1},{"b":2}]. A missing, empty or unreadable file
        // gives an empty string, so the text is exactly [] and nothing is posted.
        if (!("[]").equals(stringBuilder.toString())) {
            EventUploader2 uploader = new EventUploader2(stringBuilder.toString(), config);
            BEvent.post(uploader);
        }
    }


    public void triggerUpload() {
        BEvent.trigUploadTimer(0, 1, config);
    }


    /**
     * 读取缓存文件
     */
    private String readCacheFile() {
        String result = "";
        // Same directory and file name that EventQueue.flushToFile writes to, because config's log
        // path is cacheDir; rotated backup files are not read here.
        String filePath = config.getLogPath() + File.separator + "mob_analysis.sjbd";
        File file = new File(filePath);
        StringBuilder stringBuilder = new StringBuilder();
        if (file.exists()) {
            FileInputStream fileInputStream = null;
            EncodedInputStream encodedInputStream = null;
            InputStreamReader inputStreamReader = null;
            BufferedReader bufferedReader = null;

            try {
                fileInputStream = new FileInputStream(file);
                // Must mirror the writer: EventQueue encodes through EncodedOutputStream unless
                // RepairSettings.DEBUG, so the same flag chooses plain or decoded reading.
                if (RepairSettings.DEBUG) {
                    inputStreamReader = new InputStreamReader(fileInputStream);
                } else {
                    encodedInputStream = new EncodedInputStream(fileInputStream);
                    inputStreamReader = new InputStreamReader(encodedInputStream);
                }
                bufferedReader = new BufferedReader(inputStreamReader);
                String line = null;
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line).append(",");
                }
                // Assigned only after the whole file has been read, so an IOException partway
                // through leaves result empty and uploadCache posts nothing.
                result = stringBuilder.toString();
            } catch (FileNotFoundException e) {
                LOG.E("UserCenter", "readCacheFile::: 找不到指定文件");
            } catch (IOException e) {
                LOG.E("UserCenter", "readCacheFile::: 读取文件失败");
            } finally {
                // Closes from the outermost wrapper inward; if one close throws, the closes after
                // it in this block are skipped.
                try {
                    if (bufferedReader != null)
                        bufferedReader.close();
                    if (inputStreamReader != null)
                        inputStreamReader.close();
                    if (encodedInputStream != null)
                        encodedInputStream.close();
                    if (fileInputStream != null)
                        fileInputStream.close();
                } catch (IOException e) {
                    LOG.E("UserCenter", "readCacheFile::: 关闭IO流时IOException");
                }
            }
        }
        // Drops the comma the loop adds after the last line, so "a,b," becomes "a,b"; an empty
        // result is returned as is.
        return !TextUtils.isEmpty(result) ? result.substring(0, result.lastIndexOf(",")) : result;
    }


    public void enqueueParams(KafkaEvent tsvRecord) {
        // Because this config's cache size is 0, the queue writes the event to mob_analysis.sjbd
        // right away.
        queue.addEvent(tsvRecord);
    }
}
