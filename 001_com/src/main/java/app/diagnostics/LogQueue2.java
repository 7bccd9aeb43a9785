package app.diagnostics;

import java.util.Collection;
import java.util.concurrent.LinkedBlockingQueue;

/** Lines waiting to be written to the monitor (user feedback) log; MonitorQueueHandler writes them. */
public class LogQueue2 {
    private static final LogQueue2 INSTANCE = new LogQueue2();

    private final LinkedBlockingQueue<LogLine> queue = new LinkedBlockingQueue<LogLine>();

    public static LogQueue2 getInstance() {
        return INSTANCE;
    }

    public void put(LogLine line) {
        queue.offer(line);
    }

    int drainTo(Collection<LogLine> lines) {
        return queue.drainTo(lines);
    }
}
