/*
 * Keeps one shared registry of cartoon header download tasks keyed by header file path, along with
 * a cache of parsed headers and the last recorded page per book. addTask registers a task and
 * attaches the shared listener, and resumeTask starts it. Outside callers then report the header
 * request's outcome through bindPage or finishTask, which pass the url to the task so it downloads
 * or fails. The listener turns each task result into an app message (910017 for a loaded header,
 * 910018 for a failed or cancelled special-priority task) and then drops the task from the map.
 * Most task-map changes lock on the tasks map, and the header cache locks on the heads map.
 */
package com.torbedor.iReader.cartoon.download;

import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.JNI.runtime.cartcore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.CartoonHeadManager.HeadTask;
import com.torbedor.iReader.cartoon.CartoonUtils;
import com.torbedor.iReader.cartoon.ui.ActivityCartoon;
import com.torbedor.iReader.core.ebk3.ChapCacheManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CartoonHeadManager {
    private static CartoonHeadManager instance;

    /**
     * Result codes come from CartoonHeadTask: 1 means the header file is on disk, 2 means failure
     * and 3 means cancellation. Every outcome ends in dropTask, so the same key can be added again
     * later.
     */
    private DownloadListener listener = new DownloadListener() {
        // 下载任务结果回调方法
        @Override
        public void onTaskResult(int resultId, HeadTask headInfo) {
            switch (resultId) {
                // 头文件已存在，加载头信息
                case 1:
                    // loadHead returns null when the file cannot be parsed, and the loaded message
                    // is still posted with that null head.
                    CartoonPaintHead head = loadHead(headInfo.key);
                    notifyHeadLoaded(headInfo.priority, headInfo, head);
                    break;

                // 任务失败
                case 2:
                    if (CartoonUtils.isSpecialType(headInfo.priority)) {
                        final CartoonHeadResult result = new CartoonHeadResult(headInfo.priority, headInfo, null);
                        APP.sendMessage(
                                910018, result);
                    }
                    break;

                // 任务取消
                case 3:
                    if (CartoonUtils.isSpecialType(headInfo.priority)) {
                        final CartoonHeadResult result = new CartoonHeadResult(headInfo.priority, headInfo, null);
                        // The loading flag is cleared at once, but the failure message goes out on
                        // the main looper 400 ms later.
                        ActivityCartoon.setHeadLoading(false);
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                APP.sendMessage(910018, result);
                            }
                        }, 400);
                    }
                    break;
            }
            dropTask(headInfo.key);
        }
    };

    private ConcurrentHashMap<String, CartoonHeadTask> tasks = new ConcurrentHashMap<String, CartoonHeadTask>();
    private ConcurrentHashMap<String, CartoonPaintHead> heads = new ConcurrentHashMap<String, CartoonPaintHead>();
    /**
     * Maps a bookId to the paintId of the last page passed to recordPage; canLoad reads it.
     */
    private LinkedHashMap<String, Integer> pageOffsets = new LinkedHashMap<String, Integer>();

    /**
     * Key from the latest resumeTask call. It is never cleared, so cancelCurrent may name a key
     * that is no longer in the map, and then cancelTask does nothing.
     */
    private String currentKey;

    /**
     * Paint ids in this set make start and download go ahead even when the header file already
     * exists; download removes the id once it begins.
     */
    public Set<Integer> pageIds = new HashSet<Integer>();

    private CartoonHeadManager() {
    }

    public static CartoonHeadManager getInstance() {
        if (instance == null) {
            synchronized (CartoonHeadManager.class) {
                if (instance == null) {
                    instance = new CartoonHeadManager();
                }
            }
        }
        return instance;
    }

    // 添加任务
    public void addTask(CartoonHeadTask headTask) {
        String key = headTask.getPath();
        synchronized (this.tasks) {
            // On a duplicate key the first task is kept, and the later one is ignored and never
            // gets a listener.
            if (!this.tasks.containsKey(key)) {
                LOG.I("LOG", " AddHead:" + headTask.pageInfo.paintId);
                headTask.setListener(this.listener);
                this.tasks.put(key, headTask);
            }
        }
    }

    /**
     * The key becomes current even when no task is registered for it.
     */
    public void resumeTask(String key) {
        synchronized (this.tasks) {
            currentKey = key;
            if (this.tasks.containsKey(key)) {
                CartoonHeadTask task = this.tasks.get(key);
                if (task != null) {
                    task.start();
                }
            }
        }
    }

    public void cancelCurrent() {
        if (!StringUtil.isBlank(currentKey)) {
            cancelTask(currentKey);
        }
    }

    /**
     * Unlike cancelTask, this does not stop the network channel or call the listener; it only
     * wakes the waiter with a failure.
     */
    public void removeTask(String key) {
        CartoonHeadTask currTask = this.tasks.remove(key);
        if (currTask != null) {
            currTask.notifyWaiter(false);
        }
    }

    /**
     * The task is removed before cancel runs, so the listener's dropTask during cancel finds
     * nothing left to remove.
     */
    public void cancelTask(String key) {
        synchronized (this.tasks) {
            CartoonHeadTask task = this.tasks.remove(key);
            if (task != null) {
                task.cancel();
            }
        }
    }

    // 取消任务
    public void cancelAll() {
        synchronized (this.tasks) {
            // Each cancel reaches dropTask through the listener and removes entries during this
            // loop, which ConcurrentHashMap's weakly consistent iterator allows.
            for (Map.Entry<String, CartoonHeadTask> entry : this.tasks.entrySet()) {
                entry.getValue().cancel();
            }
        }

        synchronized (this.tasks) {
            this.heads.clear();
        }
    }

    public void recordPage(String key) {
        synchronized (this.tasks) {
            CartoonHeadTask currTask = this.tasks.get(key);
            if (currTask != null) {
                this.pageOffsets.put(currTask.pageInfo.bookId, currTask.pageInfo.paintId);
            }
        }
    }

    /**
     * Example: with cache level 3 and a recorded paintId of 10, page 12 loads (13 > 12) and page
     * 13 does not. With no record, or a recorded 0, every page may load.
     */
    public boolean canLoad(String bookId, int pageOffset) {
        int recode = pageOffsets.containsKey(bookId) ? pageOffsets.get(bookId) : 0;
        return ((ChapCacheManager.getInstance().getCacheLevel() + recode > pageOffset) || recode == 0);
    }

    public String bindPage(String url, String bookId, int paintId, boolean isHeadLoaded) {
        synchronized (this.tasks) {
            // The first task whose bookId and paintId match gets the url and completes. It stays
            // in the map until its listener result drops it, which runs on this thread and
            // re-enters the tasks lock.
            for (Map.Entry<String, CartoonHeadTask> entry : this.tasks.entrySet()) {
                CartoonHeadTask headTask = entry.getValue();
                if (headTask.pageInfo.bookId.equals(bookId) && headTask.pageInfo.paintId == paintId) {
                    headTask.setUrl(url);
                    headTask.complete(isHeadLoaded);
                    return headTask.pageInfo.key;
                }
            }
        }
        return null;
    }

    public void finishTask(String url, String headerPath, boolean isHeadLoaded) {
        synchronized (this.tasks) {
            // The task is removed before it completes, so the listener's later dropTask has
            // nothing to do.
            CartoonHeadTask headTask = this.tasks.remove(headerPath);

            if (headTask != null) {
                headTask.setUrl(url);
                headTask.complete(isHeadLoaded);
            }
        }
    }

    public void clearHeads() {
        synchronized (this.heads) {
            this.heads.clear();
        }
    }

    public CartoonPaintHead loadHead(String key) {
        if (StringUtil.isEmpty(key)) {
            return null;
        }

        // A cache miss decodes the header file through cartcore and parses it. A bad or null
        // result deletes the file, so a later start sees no cached file and downloads again; null
        // is returned then, and also when the file is missing.
        synchronized (this.heads) {
            CartoonPaintHead head = this.heads.get(key);

            if (head == null) {
                if (FILE.isExist(key)) {
                    boolean parseError = false;

                    try {
                        String headJson = cartcore.decodeHeader(key);
                        head = CartoonUtils.parseCartoonHead(headJson);
                    } catch (Exception e) {
                        parseError = true;
                    }

                    try {
                        if ((!parseError) && (head != null)) {
                            this.heads.put(key, head);
                        } else {
                            // This throw only sends a null or failed parse into the catch below,
                            // which deletes the file.
                            throw new NullPointerException();
                        }
                    } catch (Exception ex) {
                        FILE.delete(key);
                        LOG.I("CartoonHeadManager", "onParserCartoonHead()-->parse error");
                    }
                }
            }
            return head;
        }
    }

    public CartoonPaintHead getCachedHead(String key) {
        if (StringUtil.isEmpty(key)) {
            return null;
        }

        synchronized (this.heads) {
            return this.heads.get(key);
        }
    }

    public void notifyHeadLoaded(int type, HeadTask headInfo, final CartoonPaintHead head) {
        final CartoonHeadResult result = new CartoonHeadResult(type, headInfo, head);
        // The head may be null, for example when loadHead failed for result code 1.
        APP.sendMessage(910017, result);
    }

    private void dropTask(String key) {
        synchronized (tasks) {
            tasks.remove(key);
        }
    }
}
