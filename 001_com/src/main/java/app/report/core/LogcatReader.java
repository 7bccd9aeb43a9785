/*
 * Runs the logcat command to get recent log lines at warning level and above, and returns them as
 * one newline-joined string. readLogcat builds and starts the process and hands its output stream
 * to readLines, which reads every line and keeps at most the requested count. readLines can also
 * be used on its own with any stream.
 */
package app.report.core;

import android.text.TextUtils;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.report.BoundedLinkedList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Logcat日志读取工具
 */
public class LogcatReader {

    /**
     * 读取的最大日志行数
     */
    public static final int MAX_LOG_LINES = 100;

    /**
     * 读取缓存大小，8K
     */
    public static final int BUFFER_SIZE = 8 * 1024;

    /**
     * 无限制读取
     */
    private static final int UNLIMITED_LINES = -1;

    private int pid;

    /**
     * 读取最近MAX_LOG_LINES行、等级不低于警告的Logcat日志
     *
     * @return log
     */
    public String readLogcat() {
        pid = android.os.Process.myPid();
        List<String> params = new ArrayList<String>();
        // "-t 100" asks for only the most recent 100 lines, "-v time" prefixes each line with a
        // timestamp, and "*:W" keeps warning level and above for every tag.
        params.add("logcat");
        params.add("-t");
        params.add(Integer.toString(MAX_LOG_LINES));
        params.add("-v");
        params.add("time");
        params.add("*:W");

        Process exec;
        // Returned unchanged if the process cannot be started.
        String log = "N/A";
        try {
            exec = new ProcessBuilder().command(params).redirectErrorStream(true)
                    .start();
            // stderr is merged into this stream by redirectErrorStream, so logcat's error output
            // is included in the result.
            log = readLines(exec.getInputStream(), MAX_LOG_LINES);
            exec.destroy();
        } catch (IOException e) {
            LOG.E("log", e.getMessage());
        }

        return log;
    }

    /**
     * 从输入流中读取后n行日志, n = -1, 读取所有行
     *
     * @param in         输入流
     * @param maxNumLogs 要读取的行数，-1，读取所有行
     * @return 日志
     * @throws IOException IO异常时抛出
     */
    public String readLines(InputStream in, int maxNumLogs) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in),
                BUFFER_SIZE);
        String line;
        try {
            List<String> logLines;
            // -1 collects every line. Any other value stores lines in a BoundedLinkedList sized
            // maxNumLogs.
            if (maxNumLogs == UNLIMITED_LINES) {
                logLines = new LinkedList<String>();
            } else {
                logLines = new BoundedLinkedList<String>(maxNumLogs);
            }

            while ((line = reader.readLine()) != null) {
                logLines.add(line);
            }

            // Lines are joined with "\n" and no trailing newline; an empty stream gives an empty
            // string.
            return TextUtils.join("\n", logLines);
        } finally {
            Util.close(reader);
        }
    }

}
