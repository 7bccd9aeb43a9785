/*
 * One queued fee request: its ids, chapters, type, callback and run flags. The key identifies it
 * in ClubFeeHelper's map, and type plus creation time place it in the queue.
 */
package app.fee;

import java.util.ArrayList;

import app.fee.callback.FeeActionListener;

public class FeeTask implements Comparable {

    public final static int TYPE_BUY = 0;
    public final static int TYPE_PLAY_1 = 1;
    public final static int TYPE_PLAY_2 = 2;
    public final static int TYPE_OPEN = 3;
    public final static int TYPE_CACHE = 4;
    public final static int TYPE_DOWN = 5;
    public final static int TYPE_OTHER = 6;
    public final static int TYPE_PLAY_3 = 7;
    public final static int TYPE_PLAY_4 = 8;
    public final static int TYPE_PLAY_5 = 9;
    public final static int MODE_ONE = 1;
    public final static int MODE_ZERO = 0;

    public final static String KEY_DOWN = "down";
    public final static String EMPTY_KEY = "";
    public final static String KEY_PLAY = "play";
    public final static String KEY_DETAIL = "detail";

    public FeeActionListener<AudioRequestState> callback;
    public int type;
    public int albumId;
    /**
     * 0 until ClubFeeHelper posts the task, then 1.
     */
    public int state;
    public int bookId;
    public volatile boolean running;
    public String key;
    /**
     * Batch flag: switches the key to the batch form, and lets a task already running be posted
     * again.
     */
    public boolean immediate;
    public ArrayList<Integer> chapterIds;
    public String source;
    public boolean switchToPlayer;
    /**
     * Set by enqueueTask; neither comparator reads it.
     */
    public int priority;
    /**
     * 创建时间
     */
    public long createdTime;
    public boolean autoPlay;

    @Override
    public int compareTo(Object task) {
        return compareToTask((FeeTask) task);
    }

    public FeeTask(int bookId, boolean immediate, int albumId, ArrayList<Integer> chapterIds, String source, int type, FeeActionListener<AudioRequestState> callback) {
        this.albumId = albumId;
        this.chapterIds = chapterIds;
        this.type = type;
        this.callback = callback;
        this.immediate = immediate;
        // The key is built before bookId is assigned, so the bookId part of a batch key is always
        // 0; batch keys differ only by the chapter-list hash.
        this.key = buildKey();
        this.createdTime = System.currentTimeMillis();
        this.bookId = bookId;
        this.source = source;
    }

    private String buildKey() {
        String key;
        if (immediate) {//批量
            key = albumId + "_" + chapterIds.hashCode() + "_" + typeName(type) + "_batch_" + bookId;
        } else {//单个章节
            // Example: album 12, chapters [34], PLAY_2 gives "12_34_play". An empty chapter list
            // gives "12_-1_play".
            key = albumId + "_" + getChapterId() + "_" + typeName(type);
        }
        return key;
    }

    public int getChapterId() {
        if (chapterIds != null && chapterIds.size() > 0) {
            return chapterIds.get(0);
        }
        return -1;
    }

    /**
     * Lower type values come first. Within one type, download and cache tasks run oldest first and
     * all others newest first. Example: play tasks created at 1000 and 3000 compare as 3000 - 1000
     * = 2000 > 0, so the older one sorts later. The long difference is cast to int.
     */
    public int compareToTask(FeeTask t) {
        if (this.type == t.type) {
            if (this.type == FeeTask.TYPE_DOWN || this.type == FeeTask.TYPE_CACHE) {
                //下载  和 缓存 先进先出
                return (int) (this.createdTime - t.createdTime);
            } else {
                return (int) (t.createdTime - this.createdTime);
            }
        } else {
            return this.type - t.type;
        }
    }

    /**
     * Decides which tasks clear each other in the queue. PLAY_5 is left out, although its key also
     * ends in "play".
     */
    public static boolean isPlayType(int type) {
        return type == TYPE_PLAY_1 || type == TYPE_PLAY_2 || type == TYPE_PLAY_4 || type == TYPE_PLAY_3;
    }

    /**
     * TYPE_OTHER and unlisted types give "", so their keys end in "_".
     */
    private String typeName(int type) {
        String name = "";
        switch (type) {
            case TYPE_BUY:
                name = "buy";
                break;
            case TYPE_DOWN:
                name = KEY_DOWN;
                break;
            case TYPE_CACHE:
                name = "cache";
                break;
            case TYPE_OPEN:
                name = "open";
                break;
            case TYPE_OTHER:
                name = EMPTY_KEY;
                break;
            case TYPE_PLAY_1:
            case TYPE_PLAY_2:
            case TYPE_PLAY_5:
            case TYPE_PLAY_3:
            case TYPE_PLAY_4:
                name = KEY_PLAY;
                break;
        }
        return name;
    }
}
