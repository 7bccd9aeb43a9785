/*
 * Keeps a process-wide, ordered set of page ids in memory and persists it as one comma-joined
 * string under KEY_PENDING. The constructor reloads that string, so pages saved before a restart
 * come back. add only changes memory, so savePending must run for an addition to outlast the
 * process.
 */
package com.torbedor.iReader.Slide;

import com.torbedor.iReader.DB.SPHelper;

import java.util.LinkedHashSet;

/**
 * 推送带来的待预取页面 (sub_type) 的集合: add 记下, savePending 存入 SharedPreferences, 重启后仍在
 */
public class PredCache {

    private static final String KEY_PENDING = "pred_cache_pending";

    private static PredCache sInstance;

    private final LinkedHashSet<String> mPending = new LinkedHashSet<>();

    private PredCache() {
        // On first run the empty default splits to [""], which the length check skips. A page must
        // not contain a comma, or it comes back as two pages.
        String saved = SPHelper.getInstance().getString(KEY_PENDING, "");
        for (String page : saved.split(",")) {
            if (page.length() > 0) {
                mPending.add(page);
            }
        }
    }

    public static synchronized PredCache getInstance() {
        if (sInstance == null) {
            sInstance = new PredCache();
        }
        return sInstance;
    }

    public synchronized void add(String page) {
        mPending.add(page);
    }

    public synchronized void savePending() {
        StringBuilder builder = new StringBuilder();
        // Example: the set {"a", "b"} is saved as "a,b", and an empty set is saved as "".
        for (String page : mPending) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(page);
        }
        SPHelper.getInstance().setString(KEY_PENDING, builder.toString());
    }
}
