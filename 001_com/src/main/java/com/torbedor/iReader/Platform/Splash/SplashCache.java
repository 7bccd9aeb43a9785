/*
 * Tracks, in one process-wide map, which splash image paths have a download in progress.
 * SplashInfor adds a path before it downloads and removes it when the download finishes or gives
 * up, and every method locks on the class.
 */
package com.torbedor.iReader.Platform.Splash;

import java.util.HashMap;

/**
 * <p><b>包名：</b>com.torbedor.iReader.Platform.Splash</p>
 * <p><b>类名：</b>SplashCache.java</p>
 */
class SplashCache {

    private static HashMap<String, SplashInfor> entries = new HashMap<String, SplashInfor>();

    /**
     * 构造函数
     */
    public SplashCache() {
    }

    //添加一个元素
    public static synchronized void put(String key, SplashInfor entry) {
        // An existing key keeps its first entry, and a second put for the same path is ignored.
        if (entries.containsKey(key)) {
            return;
        }
        entries.put(key, entry);
    }

    //移出一个缓存元素
    public static synchronized void remove(String key) {
        if (entries.containsKey(key)) {
            entries.remove(key);
        }
    }

    //是否存在
    public static synchronized boolean contains(String key) {
        return entries.containsKey(key);
    }
}
