/*
 * Writes each step as a debug line under the TraceLog tag, followed by the wall-clock time in
 * milliseconds.
 */
package trace;

import com.torbedor.iReader.tools.LOG;

/**
 * 播放流程的跟踪日志 (调试输出)
 */
public class TraceLog {
    private static final String TAG = "TraceLog";

    public static void log(String step) {
        LOG.D(TAG, step + " @" + System.currentTimeMillis());
    }
}
