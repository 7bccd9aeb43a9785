/*
 * Keeps, per book, a chapter-to-ad-ids table and a per-ad show-total table in memory, each stored
 * on disk as "key:value|" text and reloaded by a background thread. New bindings collect in a
 * separate pending table and become live only when commitPending is called for a chapter range.
 * saveToDisk writes both tables back. getAds turns the ids bound to a chapter into parsed configs
 * by reading one JSON file per id.
 */
package com.torbedor.iReader.dorsalor;

import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 章节广告缓存数据类
 * <p>
 * 管理章节广告的内存缓存与磁盘持久化：
 * 章节→广告ID映射表、待确认映射、每个广告的展示计数。
 * 支持异步加载缓存(loadFromDisk)，
 * 通过 commitPending() 将 Pending 数据提交到正式映射表，
 * saveToDisk() 将所有缓存数据写入磁盘。
 */
public class ChapterAdvData {

    /**
     * Concurrent string-keyed map that serializes to "key:value|" text and reads it back; parsed
     * values are cast to S, so the cast only holds for String values.
     */
    public class AdvHashMap<T, S> extends ConcurrentHashMap<String, S> {
        /**
         * Emits one "key:value|" segment per entry in iteration order, trailing separator
         * included. For example, {"3":"12,15","4":"12"} gives "3:12,15|4:12|".
         */
        public String getContent() {
            StringBuilder str = new StringBuilder();
            if (size() == 0) {
                return "";
            }
            Set<String> list = keySet();
            for (String key : list) {
                S value = get(key);
                str.append(key);
                str.append(":");
                str.append(value);
                str.append("|");
            }
            return str.toString();
        }

        /**
         * Adds to the existing entries instead of replacing them. A segment is kept only when
         * splitting on ":" yields exactly two parts, so "4:12" is added while "4" or "4:12:9" is
         * skipped.
         */
        public void parseContent(String content) {
            if (TextUtils.isEmpty(content)) {
                return;
            }
            String[] pairs = content.split("\\|");
            if (pairs.length == 0) {
                return;
            }
            for (String s : pairs) {
                if (!TextUtils.isEmpty(s)) {
                    String[] p = s.split(":");
                    if (p.length == 2) {
                        put(p[0], (S) p[1]);
                    }
                }
            }
        }
    }

    /**
     * Chapter number as text, mapped to a comma-separated list of ad ids for that chapter.
     */
    private AdvHashMap<String, String> adMap = new AdvHashMap<>();
    /**
     * Exposed through getPending and moved into adMap by commitPending.
     */
    private HashMap<String, String> pendingMap = new HashMap<>();
    /**
     * Persisted show total per ad id, held as decimal text.
     */
    private AdvHashMap<String, String> showCountMap = new AdvHashMap<>();
    private boolean loaded = false;
    private boolean notifyOnLoad = false;

    /**
     * Returns at once while a new thread reads. A missing directory is created and loaded is set
     * without any message. Otherwise both files are merged into the maps, message 411 is sent if
     * notification was requested, and only then is loaded set.
     */
    public void loadFromDisk(String bookId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File dir = new File(ChapterAdvHelper.getAdvDir(bookId));
                if (!dir.exists()) {
                    dir.mkdirs();
                    loaded = true;
                    return;
                }

                String content = FILE.read(ChapterAdvHelper.getChapterAdvMapPath(bookId));
                if (!TextUtils.isEmpty(content)) {
                    adMap.parseContent(content);
                }

                content = FILE.read(ChapterAdvHelper.getSessionCountPath(bookId));
                if (!TextUtils.isEmpty(content)) {
                    showCountMap.parseContent(content);
                }
                if(notifyOnLoad){
                    APP.getCurrHandler().sendEmptyMessage(411);
                }
                loaded = true;
            }
        }).start();
    }

    public boolean hasChapter(int chapter) {
        return adMap.containsKey(String.valueOf(chapter));
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setNotifyOnLoad(boolean notify){
        this.notifyOnLoad = notify;
    }

    /**
     * Returns null when the chapter has no entry, and otherwise a list that may be empty: empty
     * ids, missing or empty files and configs that fail to parse are skipped silently.
     */
    public List<DorsaLorInfo> getAds(String bookId, int chapter) {
        if (!adMap.containsKey(String.valueOf(chapter))) {
            return null;
        }
        List<DorsaLorInfo> configs = new ArrayList<DorsaLorInfo>();
        String[] ids = adMap.get(String.valueOf(chapter)).split(",");
        for (String id : ids) {
            if (!TextUtils.isEmpty(id)) {
                String content = FILE.read(ChapterAdvHelper.getAdvFilePath(bookId, id));
                if (TextUtils.isEmpty(content)) {
                    continue;
                }
                try {
                    JSONObject json = new JSONObject(content);
                    DorsaLorInfo info = ChapterAdvHelper.parseSchedule(bookId, json);
                    ChapterAdvHelper.preloadSource(bookId, info);
                    configs.add(info);
                } catch (Exception e) {
                }
            }
        }
        return configs;
    }

    /**
     * For each chapter in start..end inclusive, a pending entry overwrites the binding and a
     * chapter with no pending entry loses its binding. Chapters outside the range are untouched,
     * but every pending entry is cleared. Example: adMap {5:"a",9:"c"} with pending {6:"b"}, after
     * commit(5,6), leaves {6:"b",9:"c"}.
     */
    public void commitPending(int start, int end) {
        for (int i = start; i <= end; i++) {
            String index = String.valueOf(i);
            if (pendingMap.containsKey(index)) {
                String id = pendingMap.get(index);
                adMap.put(index, id);
            } else {
                if (adMap.containsKey(index)) {
                    adMap.remove(index);
                }
            }
        }
        pendingMap.clear();
    }

    public int size2() {
        return adMap.size();
    }

    public Map<String, String> getPending() {
        return pendingMap;
    }


    public void saveToDisk(String bookId) {
        String path = ChapterAdvHelper.getChapterAdvMapPath(bookId);
        writeMap(adMap, path);

        path = ChapterAdvHelper.getSessionCountPath(bookId);
        writeMap(showCountMap, path);
    }

    /**
     * An empty map deletes the file instead of writing it, so the next load does not restore
     * removed entries.
     */
    private void writeMap(AdvHashMap map, String path) {
        if (map.size() == 0) {
            FILE.delete(path);
            return;
        }
        String content = map.getContent();
        if (TextUtils.isEmpty(content)) {
            return;
        }
        FILE.writeFile(content.getBytes(), path);
    }

    /**
     * A missing entry starts at 1, and an unparsable stored value also restarts at 1 because count
     * keeps its initial value; "4" becomes "5".
     */
    public void incrementShowCount(String adId) {
        int count = 1;
        if (showCountMap.containsKey(adId)) {
            try {
                count = Integer.parseInt(showCountMap.get(adId)) + 1;
            } catch (Exception e) {
            }
        }
        showCountMap.put(adId, String.valueOf(count));
    }

    /**
     * Missing or unparsable entries read as 0.
     */
    public int getShowCount(String adId) {
        try {
            String count = "0";
            if (showCountMap.containsKey(adId)) {
                count = showCountMap.get(adId);
            }
            return Integer.parseInt(count);
        } catch (Exception e) {
            return 0;
        }
    }

    public void removeShowCount(String adId) {
        if (showCountMap.containsKey(adId)) {
            showCountMap.remove(adId);
        }
    }
}
