package ad.util;

import android.content.Context;

import com.torbedor.iReader.app.APP;

import java.io.File;

/** Where the own ad SDK keeps its schedule, downloaded resources and show counts. */
public class ExternalCacheDirs {
    private static String sRoot;

    public static synchronized void init(Context context) {
        if (sRoot != null || context == null) {
            return;
        }
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        sRoot = new File(dir, "ad").getPath();
    }

    static String getRoot() {
        if (sRoot == null) {
            init(APP.getAppContext());
        }
        return sRoot;
    }

    public static String getDownloadDirPath() {
        String root = getRoot();
        return root == null ? null : root + "/download";
    }

    public static String getHistoryDbPath() {
        String root = getRoot();
        return root == null ? null : root + "/history";
    }
}
