/*
 * Keeps a small map from URL to a success flag. The singleton loads it once from
 * PATH.getDownloadAtt() using Java serialization and writes it back only when writeRecords is
 * called. putRecord drops the oldest entry by insertion order, and isEnabled treats an unknown URL
 * as enabled.
 */
package com.torbedor.iReader.core.download;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.LOG;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;

/**
 * 下载记录
 */
public class DownloadAttStore {
    private static DownloadAttStore instance;
    private LinkedHashMap<String, Boolean> records = new LinkedHashMap<>();

    private DownloadAttStore() {
        // Records saved earlier are loaded when the singleton is first created.
        records.putAll(readRecords());
    }

    public static DownloadAttStore getInstance() {
        if (instance == null) {
            synchronized (DownloadAttStore.class) {
                if (instance == null) {
                    instance = new DownloadAttStore();
                }
            }
        }
        return instance;
    }

    @SuppressWarnings("unchecked")
    public LinkedHashMap<String, Boolean> readRecords() {
        ObjectInputStream ois = null;
        LinkedHashMap<String, Boolean> downloadRecords = null;
        try {
            ois = new ObjectInputStream(new FileInputStream(PATH.getDownloadAtt()));
            downloadRecords = (LinkedHashMap<String, Boolean>) ois.readObject();
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            try {
                if (ois != null) {
                    ois.close();
                }
            } catch (Exception e) {

            }
        }
        if (downloadRecords == null) {
            downloadRecords = new LinkedHashMap<>();
        }
        return downloadRecords;
    }

    /**
     * Replaces the whole file with the current map; failures are only logged.
     */
    public void writeRecords() {
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(PATH.getDownloadAtt()));
            oos.writeObject(records);
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            try {
                if (oos != null) {
                    oos.close();
                }
            } catch (Exception e) {

            }
        }
    }

    public void putRecord(String url, boolean isSucc) {
        // The size check runs before the put. From 11 entries, a new URL removes the oldest and is
        // then added, leaving 11, so the map never grows past 11. Re-putting an existing URL keeps
        // its original position.
        if (records.size() > 10) {
            // 移除最早的记录
            records.remove(records.keySet().iterator().next());
        }
        records.put(url, isSucc);
    }

    public boolean isEnabled(String url) {
        if (records.containsKey(url)) {
            return records.get(url);
        }
        // URLs with no record count as enabled.
        return true;
    }
}
