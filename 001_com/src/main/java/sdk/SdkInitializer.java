/*
 * Reports the outside SDKs as unavailable and records when the process last exited.
 */
package sdk;

import com.torbedor.iReader.DB.SPHelper;

/**
 * 第三方分享/登录 SDK (如微博) 的初始化状态, 以及进程退出时间的记录。
 * 这些 SDK 不在本项目中, 没有代码初始化它们, 所以 isInitialized 一直为 false (不可用)。
 */
public class SdkInitializer {

    private static final String KEY_EXIT_TIME = "sdk_last_exit_time";

    public static boolean isInitialized() {
        return false;
    }

    /** 记录进程退出 (如崩溃) 的时间 */
    public static void recordExitTime() {
        // Milliseconds since the epoch; each call overwrites the last value.
        SPHelper.getInstance().setLong(KEY_EXIT_TIME, System.currentTimeMillis());
    }
}
