/*
 * Static helpers used by report code to check SD card presence, file existence and real network
 * reachability; most of them pass straight through to app storage and file utilities.
 */
package app.report.core;

import android.content.Context;
import android.content.pm.PackageManager;

import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StorageUtil;

import java.io.IOException;

/**
 * 上报相关的存储、文件及网络状态检查工具
 *
 */
public class ReportUtil {
    /**
     * Always throws, so the class cannot be instantiated and is used only through its static
     * methods.
     */
    public ReportUtil() {
        throw new AssertionError();
    }

    private static final String WRITE_STORAGE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";

    public static boolean isSdcardAvailable() {
        return StorageUtil.hasSdcard();
    }

    public static boolean isFileExist(String filename) {
        return FILE.isExist(filename);
    }

    private static boolean hasWritePermission(Context context) {
        return context.checkCallingOrSelfPermission(WRITE_STORAGE_PERMISSION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 查询网络连接是否正常(只有网络数据包有流动时才返回true)
     */
    public static boolean isNetworkAvailable() {
        boolean result = false;
        // Sends two echo requests with an overall deadline of 100 seconds. The result is true only
        // when ping exits with code 0, meaning replies arrived. The calling thread blocks until
        // ping finishes.
        String cmd = "ping -c 2 -w 100 www.baidu.com";
        try {
            Process process = Runtime.getRuntime().exec(cmd);
            // An IOException or an interrupt leaves result false, so a failed check reads as "no
            // network".
            result = process.waitFor() == 0;
        } catch (IOException e) {
            LOG.E("log", e.getMessage());
        } catch (InterruptedException e) {
            LOG.E("log", e.getMessage());
        }
        return result;
    }
}
