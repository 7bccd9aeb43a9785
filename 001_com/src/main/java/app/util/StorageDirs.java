/*
 * Works out the app's external cache and download directories, preferring the Context-provided
 * dirs and falling back to a path under the external storage root. init must run before
 * getCacheDir or getInfoFile can return a real directory. The external storage mount check is
 * cached in a static field shared by all callers.
 */
package app.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Resolves the external storage directories used by the app.
 */
public class StorageDirs {

    /**
     * -1 means not yet checked, 1 mounted, 0 not mounted.
     */
    private static int mountState = -1;

    public static boolean isStorageAvailable() {
        return isMounted(true);
    }

    /**
     * With useCache, the first result is stored and reused, so a 0 stays until a call with
     * useCache false checks the state again.
     */
    public static boolean isMounted(boolean useCache) {
        if (useCache) {
            if (mountState > 0) {
                return true;
            } else if (mountState == -1) {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    mountState = 1;
                    return true;
                } else {
                    mountState = 0;
                }
            }
            return false;
        } else {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                mountState = 1;
                return true;
            } else {
                mountState = 0;
                return false;
            }
        }
    }

    /**
     * When storage is not mounted this returns just '/', so the fallback paths start at the
     * filesystem root.
     */
    private static String storageRoot() {
        String s = "";
        if (isStorageAvailable()) {
            s = Environment.getExternalStorageDirectory().toString();
        }
        return (s + "/");
    }

    private static File cacheDir, filesDir;

    /**
     * A null context leaves both directories null.
     */
    public static void init(Context context) {
        cacheDir = createCacheDir(context);
        filesDir = createFilesDir(context);
    }

    private static File createCacheDir(Context context) {
        if (context == null) {
            return null;
        }

        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = new File(storageRoot() + "Android/data/" + context.getPackageName() + "/cache/");
        }
        dir = new File(dir, "");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }


    private static File createFilesDir(Context context) {
        if (context == null) {
            return null;
        }

        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null)
            dir = new File(storageRoot() + "Android/data/" + context.getPackageName() + "/files/Download/");
        if (dir != null) {
            dir = new File(dir, "");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            return dir;
        }
        return null;
    }

    /**
     * Returns null until init has succeeded, and null again if the directory has since been
     * removed.
     */
    public static File getCacheDir() {
        if (cacheDir != null && cacheDir.exists()) {
            File dir = new File(cacheDir, "");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            return dir;
        }
        return null;
    }

    /**
     * The file name is the digest of key followed by _info, placed in the cache directory.
     */
    public static File getInfoFile(String key) {
        String digetKey = DigestUtils.digestString(key) + "_info";
        return new File(getCacheDir(), digetKey);
    }
}
