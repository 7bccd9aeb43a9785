/*
 * Tests CrashHandler and CrashLogFinder against the app's log folder. The handler writes a crash_
 * file for an uncaught exception. For a thread name it was told to ignore, it then hands later
 * exceptions straight to the default handler that was set before init. The finder is configured
 * with a prefix, a size limit, a zip path and a keep-days count. A CacheThread run zips the logs
 * it keeps and deletes expired ones, and each test clears the folder itself.
 */
package com.torbedor.iReader.crashcollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.app.PATH;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sync.logupload.CacheThread;

/** An uncaught exception is written to the log folder, then collected for upload within a size limit. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    /**
     * Captured when the test object is built, before any test replaces it, so restore can put it
     * back.
     */
    private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    private final List<Throwable> passedOn = new ArrayList<>();

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    private File[] logs() {
        // Only crash_ files count; listFiles gives null when the folder is missing, which becomes
        // an empty array.
        File[] files = new File(PATH.getLogDir()).listFiles((d, n) -> n.startsWith("crash_"));
        return files == null ? new File[0] : files;
    }

    @Test
    public void crashIsLoggedAndPassedOnUnlessItsThreadIsIgnored() throws Exception {
        for (File f : logs()) {
            f.delete();
        }
        // Installed before init so that anything CrashHandler passes on lands in passedOn.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        CrashHandler handler = CrashHandler.getInstance();
        handler.init(RuntimeEnvironment.getApplication(), false);

        Thread ignored = new Thread("worker-ignored");
        handler.wrapIgnoreThread(ignored);
        // The first crash on the ignored thread writes one log and passes nothing on.
        handler.uncaughtException(ignored, new IllegalStateException("quiet"));
        assertEquals(1, logs().length);
        assertTrue(passedOn.isEmpty());

        // the same thread name again: logged no more, straight on to the old handler
        RuntimeException again = new RuntimeException("again");
        // A different Thread object that has the same name still matches the ignored name.
        handler.uncaughtException(new Thread("worker-ignored"), again);
        assertEquals(1, logs().length);
        assertEquals(1, passedOn.size());
        assertEquals(again, passedOn.get(0));
    }

    @Test
    public void finderTakesReadableLogsWithinTheLimit() throws Exception {
        File dir = new File(PATH.getLogDir());
        dir.mkdirs();
        // Empties the whole folder so files from earlier tests do not count against the limit.
        for (File f : dir.listFiles()) {
            f.delete();
        }
        write(new File(dir, "a.log"), 40);
        write(new File(dir, "b.log"), 40);
        write(new File(dir, "c.txt"), 10);
        write(new File(dir, "d.log"), 0);
        CrashLogFinder finder = new CrashLogFinder();
        finder.configure("crash", "", 100, 0, dir + "/up.zip", 7);
        // At a 100-byte limit both 40-byte .log files fit, 80 in all; the .txt file and the empty
        // .log file are not taken.
        assertEquals(2, finder.loadFiles().size());

        finder.configure("crash", "", 70, 0, dir + "/up.zip", 7);
        // At 70 bytes only one 40-byte log fits, since two would total 80.
        assertEquals(1, finder.loadFiles().size());
    }

    @Test
    public void runKeepsLogsWithinTheirKeepDays() throws Exception {
        File dir = new File(PATH.getLogDir());
        dir.mkdirs();
        for (File f : dir.listFiles()) {
            f.delete();
        }
        long day = 24 * 60 * 60 * 1000L;
        File recent = new File(dir, "a.log");
        write(recent, 40);
        // 40 days old falls inside the 60-day keep window; the 70-day file below falls outside it.
        recent.setLastModified(System.currentTimeMillis() - 40 * day);
        File old = new File(dir, "b.log");
        write(old, 40);
        old.setLastModified(System.currentTimeMillis() - 70 * day);
        CrashLogFinder finder = new CrashLogFinder();
        finder.configure("crash", "", 100, 0, dir + "/up.zip", 60);
        // join waits for the worker to end, so the zip and the deletions are finished before the
        // checks.
        new CacheThread(finder).join();
        // taken into the batch (no url here, so the batch stays on disk); the expired log is deleted
        try (ZipFile batch = new ZipFile(dir + "/up.zip")) {
            assertNotNull(batch.getEntry("a.log"));
            assertNull(batch.getEntry("b.log"));
        }
        assertFalse(old.exists());
    }

    private static void write(File f, int size) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
    }
}
