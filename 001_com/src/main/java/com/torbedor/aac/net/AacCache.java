/*
 * Keeps one shared registry of per-item cache directories, on shared storage and in app-private
 * storage, each tracked by an android.util.LruCache keyed by absolute path. init must run first:
 * it stores the Config and builds both caches, seeding them with existing directories oldest
 * first, so evictions delete the least recently modified directories. get turns a URL, plus
 * whether a token was given, into a directory named from the URL's hashCode, and picks the storage
 * area by the configured mode. remove, removePrivate, clearNoToken and clear delete entries and
 * directories. Config is built through its Builder.
 */
package com.torbedor.aac.net;

import android.util.LruCache;

import debug.VLogger;

import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Map;

public class AacCache {
    public static final int CACHE_SDCARD_ONLY = 0;
    public static final int CACHE_SDCARD_THEN_PRIVATE = 1;
    public static final int CACHE_PRIVATE_ONLY = 2;
    /**
     * Prefix for the directory names of URLs requested without a token.
     */
    private static final String NO_TOEKN = "NON_";

    private static AacCache sInstance;
    private LruCache<String, File> mLruCache;
    private LruCache<String, File> mPrivateLruCache;
    private Config mConfig;

    /**
     * Created lazily on the first call.
     */
    public static AacCache instance() {
        if (sInstance == null) {
            synchronized (AacCache.class) {
                if (sInstance == null) {
                    sInstance = new AacCache();
                }
            }
        }
        return sInstance;
    }

    /**
     * LruCache counts entries here, so mCacheSize is a directory count. Seeding in ascending
     * modification time makes the newest directory the most recently used; with 7 existing
     * directories and size 5, the two oldest are evicted and deleted.
     */
    public void init(Config config) {
        mConfig = config;
        mLruCache = new LruCache<String, File>(mConfig.mCacheSize) {
            @Override
            protected void entryRemoved(boolean evicted, String key, File oldValue, File newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
                if (evicted && oldValue != null && oldValue.exists()) {
                    FILE.deleteDirectorySafe(oldValue);
                }
            }

        };
        File[] files = new File(mConfig.mCacheDir).listFiles();
        binarySort(files);
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                mLruCache.put(files[i].getAbsolutePath(), files[i]);
            }
        }
        // Holds a single entry, so adding a second path evicts the first and deletes its
        // directory.
        mPrivateLruCache = new LruCache<String, File>(1) {

            @Override
            protected void entryRemoved(boolean evicted, String key, File oldValue, File newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
                VLogger.logInfo("Chw", "entryRemoved\t" + oldValue.getAbsolutePath() + "\t" + evicted);
                if (evicted && oldValue != null && oldValue.exists()) {
                    FILE.deleteDirectorySafe(oldValue);
                }
            }

        };
        files = new File(mConfig.mPrivateCacheDir).listFiles();
        binarySort(files);
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                mPrivateLruCache.put(files[i].getAbsolutePath(), files[i]);
                VLogger.logInfo("Chw", files[i].lastModified() + "\t" + files[i].getAbsolutePath());
            }
        }
    }

    /**
     * remove() reports evicted as false to entryRemoved, so the directory is deleted here instead.
     */
    public void removePrivate(String path) {
        File file = mPrivateLruCache.remove(path);
        if (file != null && file.exists()) {
            FILE.deleteDirectorySafe(file);
        }
    }

    /**
     * In CACHE_SDCARD_THEN_PRIVATE, shared storage is used when checkFile can create and open tmp
     * there; otherwise private storage is used. Unknown modes fall through to private storage.
     */
    public File get(String url, byte[] token) {
        switch (mConfig.mCacheMode) {
            case CACHE_SDCARD_ONLY:
                return getCacheFile(url2Path(url, token), mLruCache);
            case CACHE_SDCARD_THEN_PRIVATE:
                if (checkFile(url2Path(url, token))) {
                    return getCacheFile(url2Path(url, token), mLruCache);
                }
                return getCacheFile(url2PrivatePath(url, token), mPrivateLruCache);
            case CACHE_PRIVATE_ONLY:
                return getCacheFile(url2PrivatePath(url, token), mPrivateLruCache);
            default:
                break;
        }
        return getCacheFile(url2PrivatePath(url, token), mPrivateLruCache);
    }

    public void remove(String url, byte[] token) {
        FILE.deleteDirectorySafe(mPrivateLruCache.remove(url2PrivatePath(url, token)));
        FILE.deleteDirectorySafe(mLruCache.remove(url2Path(url, token)));
    }

    public void clearNoToken() {
        clearNoToken(mLruCache);
        clearNoToken(mPrivateLruCache);
    }

    /**
     * Deletes every entry whose key lacks NO_TOEKN, which means the directories of URLs requested
     * with a token. Iterating over a snapshot lets the cache be changed inside the loop.
     */
    public void clearNoToken(LruCache cahce) {
        Map map = cahce.snapshot();
        Iterator iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            if (!key.contains(NO_TOEKN)) {
                FILE.deleteDirectorySafe((File) map.get(key));
                iterator.remove();
                cahce.remove(key);
            }
        }
    }

    /**
     * 清除所有下载的数据
     */
    public void clear() {
        File cacheDir = new File(mConfig.mCacheDir);
        FILE.deleteDirectory(cacheDir);
        File privateCacheDir = new File(mConfig.mPrivateCacheDir);
        FILE.deleteDirectory(privateCacheDir);
    }

    /**
     * Example: with no token and a URL hashCode of 12345, the result is <mCacheDir>/NON_12345.
     */
    private String url2Path(String url, byte[] token) {
        String temp = token == null ? NO_TOEKN : "";
        return new File(mConfig.mCacheDir, temp + url.hashCode()).getAbsolutePath();
    }

    private String url2PrivatePath(String url, byte[] token) {
        String temp = token == null ? NO_TOEKN : "";
        return new File(mConfig.mPrivateCacheDir, temp + url.hashCode()).getAbsolutePath();
    }

    /**
     * 按最后修改时间升序做二分插入排序
     */
    private static void binarySort(File[] files) {
        if (files != null && files.length > 1) {
            int lo = 0;
            int hi = files.length;
            for (int start = lo + 1; start < hi; ++start) {
                File pivot = files[start];
                int left = lo;

                int right;
                for (right = start; left < right; ) {
                    // Parsed as (left + right) >>> 1, since + binds tighter.
                    int mid = left + right >>> 1;
                    if (pivot.lastModified() < files[mid].lastModified()) {
                        right = mid;
                    } else {
                        left = mid + 1;
                    }
                }

                // right now holds the number of elements to shift one place right.
                right = start - left;
                switch (right) {
                    case 2:
                        files[left + 2] = files[left + 1];
                    case 1:
                        files[left + 1] = files[left];
                        break;
                    default:
                        System.arraycopy(files, left, files, left + 1, right);
                }

                files[left] = pivot;
            }
        }
    }

    /**
     * Creates the directory and tmp file, opens and closes it in rws mode, and returns true when
     * that succeeds; any exception gives false.
     */
    private boolean checkFile(String path) {
        File file = new File(path + File.separator + AacBuffer.FILE_ABK);
        try {
            file.getParentFile().mkdirs();
            if (!file.exists()) {
                file.createNewFile();
            }
            RandomAccessFile fileWriter = new RandomAccessFile(file, "rws");
            boolean result = fileWriter != null;
            VLogger.logInfo("Chw", "checkFile " + path + " " + result);
            fileWriter.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A lookup marks the entry recently used; a new path is added, which may evict and delete the
     * oldest directory.
     */
    private File getCacheFile(String path, LruCache<String, File> cache) {
        File file = cache.get(path);
        if (file == null) {
            file = new File(path);
            cache.put(path, file);
        }
        return file;
    }

    public static class Config {
        /**
         * SDCard缓存根目录
         */
        private String mCacheDir;

        /**
         * 手机内存下载目录
         */
        private String mPrivateCacheDir;

        /**
         * SDCard缓存保存的最大文件数
         */
        private int mCacheSize = 5;

        /**
         * 缓存模式
         */
        private int mCacheMode;

        /**
         * Config is only created through Builder.build.
         */
        private Config() {
        }

        public static class Builder {

            private String mCacheDir = "/mnt/sdcard/AudioBook/";
            private String mPackageName = "com.example.audiobook";
            private int mCacheSize = 5;
            private int mCacheMode = CACHE_SDCARD_THEN_PRIVATE;

            public Builder setPackageName(String packageName) {
                mPackageName = packageName;
                return this;
            }

            public Builder setCacheDir(String cacheDir) {
                mCacheDir = cacheDir;
                return this;
            }

            public Builder setCacheSize(int cacheSize) {
                mCacheSize = cacheSize;
                return this;
            }

            public Builder setCacheMode(int cacheMode) {
                mCacheMode = cacheMode;
                return this;
            }

            public Config build() {
                Config config = new Config();
                // Example: a cache dir of /x gives /x/voiceCache/; the private dir comes from the
                // package name.
                config.mCacheDir = mCacheDir + "/voiceCache/";
                config.mPrivateCacheDir = "/data/data/" + mPackageName + "/voiceCache/";
                config.mCacheSize = mCacheSize;
                config.mCacheMode = mCacheMode;
                return config;
            }
        }
    }
}
