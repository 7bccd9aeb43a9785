package app.diagnostics;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the queued monitor lines (LogQueue2) to the monitor log directory's file 1: before an upload starts, so
 * that it takes them, and again once it is over, for the lines that came meanwhile.
 */
public class MonitorQueueHandler {

    public synchronized void requestFlush() {
        List<LogLine> lines = new ArrayList<LogLine>();
        if (LogQueue2.getInstance().drainTo(lines) == 0) {
            return;
        }
        File file = new File(PATH.getMonitorLogPath(), "1");
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            for (LogLine line : lines) {
                out.write((line.toString() + "\n").getBytes("UTF-8"));
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    public void onIdle() {
        requestFlush();
    }
}
