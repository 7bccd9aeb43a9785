/*
 * Checks that read time reaches the task and experience stores and the server's report paths, on a
 * StandInServer that can hold a path's answer until it is released. The first test launches the
 * app, reads a shelf book through an idled minute, and watches the Me tab upload it. The other two
 * start an upload, hold it, add reading while it waits and then release it, to see what the stored
 * totals keep. Waits are bounded polls in 50 ms steps.
 */
package com.torbedor.iReader.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;

import com.torbedor.iReader.DB.ExperienceDb;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.TaskDatabase;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountRegister;
import com.torbedor.iReader.account.ui.ReadingRecordUploader;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.Shelf;
import com.torbedor.iReader.message.MeTab;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.iReader.ui.activity.ReadBookFromShelfTest;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;

/** A minute of reading a shelf book is stored as the device account's read time, and the Me tab uploads it to the server. */
@RunWith(RobolectricTestRunner.class)
public class TaskMgrTest {

    @Rule
    public StandInServer server = new StandInServer();

    @Rule
    public MeTab meTab = new MeTab();

    @Test
    public void aMinuteReadIsUploadedFromTheMeTab() throws Exception {
        Field last = AccountRegister.class.getDeclaredField("lastRegisterTime");   // static two-minute gap of the start's register
        last.setAccessible(true);
        // Zeroing that static time and clearing the stored user name lets the launch register
        // again and take reader44.
        last.setLong(null, 0);
        SPHelper.getInstance().setString("UserName", "");
        server.answer("/api/account_regist",
                "{\"code\":0,\"msg\":\"\",\"body\":{\"name\":\"reader44\",\"reg_type\":\"0\",\"nick\":\"R\",\"zyeid\":\"z44\"}}");
        File txt = new File(RuntimeEnvironment.getApplication().getFilesDir(), "minute.txt");
        Shelf.put(txt, "第一章 春天来了。燕子飞回了北方。".getBytes(StandardCharsets.UTF_8), null);
        Launcher.grantManifestPermissions();
        ActivityBookShelf shelf = (ActivityBookShelf) Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        // Polls up to 100 times 50 ms for the registration answer to set the user name.
        for (int i = 0; i < 100 && !"reader44".equals(Account.getInstance().getUserName()); i++) Thread.sleep(50);

        Shelf.press(Shelf.cover(Shelf.fragment(shelf), txt.getPath()), 50);
        Activity_BookBrowser_TXT reader = (Activity_BookBrowser_TXT) Launcher.run(shelf, 5000, Activity_BookBrowser_TXT.class);
        ReadBookFromShelfTest.opened(reader);
        // Shelf.idle runs 60000 ms, the minute the report should hold.
        Shelf.idle(60000);
        Instrumentation host = ShadowInstrumentation.getInstrumentation();
        host.callActivityOnPause(reader);   // the reader leaves the screen
        host.callActivityOnStop(reader);
        host.callActivityOnResume(shelf);
        // The record is written off the test thread, so the poll waits until today has an entry
        // for reader44.
        for (int i = 0; i < 100 && TaskDatabase.getInstance().getTodayRecordsByDate("reader44").isEmpty(); i++) Thread.sleep(50);

        MainTabFragment tabs = (MainTabFragment) shelf.getCoverFragmentManager().getTopFragment();
        Shelf.tap(tabs.getMeTabView());
        StandInServer.Request report = server.awaitRequest("/api/account_task_report", 5000);
        assertNotNull(report);
        assertEquals("reader44", report.param("user_name"));
        // data is an array whose first item's data object maps day keys to records beside a
        // history key; the first d1 entry of the last non-history day is taken.
        JSONObject days = new JSONArray(report.param("data")).getJSONObject(0).getJSONObject("data");
        JSONObject read = null;
        for (Iterator<String> day = days.keys(); day.hasNext(); ) {
            String key = day.next();
            if (!"history".equals(key)) read = days.getJSONObject(key).getJSONArray("d1").getJSONObject(0);
        }
        assertEquals("read", read.getString("resType"));
        // Allows up to nine seconds over the idled minute.
        assertTrue(read.toString(), read.getInt("time") >= 60 && read.getInt("time") < 70);
    }

    @Test
    public void aSessionEndingDuringAFailedUploadAddsToTheDay() throws Exception {
        Account.getInstance().switchUser("reader45", "0");
        // 100 seconds are stored first, and the poll waits for that total so the later 30 arrive
        // only after the request is out.
        TaskMgr.getInstance().addReadTask("4545", "txt", 100, "read");
        for (int i = 0; i < 100 && TaskDatabase.getInstance().getTodayDurationTotal("reader45") != 100; i++) Thread.sleep(50);
        // The report answers HTTP 500 and is held, so the upload fails only on release.
        server.answer("/api/account_task_report", 500, "");
        server.hold("/api/account_task_report");
        TaskMgr.getInstance().uploadTasks("reader45");
        assertNotNull(server.awaitRequest("/api/account_task_report", 5000));
        TaskMgr.getInstance().addReadTask("4545", "txt", 30, "read");   // the reader closes the book meanwhile
        // 300 ms lets the extra 30 seconds be stored while the request is still held.
        Thread.sleep(300);
        server.release("/api/account_task_report");
        // After the failed upload the day must read 100 + 30 = 130; the main looper is idled
        // between polls so the upload's result handling runs.
        for (int i = 0; i < 100 && TaskDatabase.getInstance().getTodayDurationTotal("reader45") != 130; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(130, TaskDatabase.getInstance().getTodayDurationTotal("reader45"));
    }

    /**
     * A read task for reader46, dated now, with the given seconds.
     */
    private static ReadTask read(String path, int seconds) {
        ReadTask task = new ReadTask(new Date(), "reader46", path);
        task.setReadTime(seconds);
        return task;
    }

    @Test
    public void readingDuringAnExperienceUploadIsKeptForTheNext() throws Exception {
        // 40 seconds go into the held upload; 15 and 7 more arrive meanwhile, 62 in all, and once
        // the upload succeeds 15 + 7 = 22 must remain.
        ExperienceDb.getInstance().clearTable();
        ExperienceDb.getInstance().recordReadTime(read("/books/a.txt", 40));
        server.answer("/api/upload_experience_read", "{\"code\":0}");
        server.hold("/api/upload_experience_read");
        ReadingRecordUploader.getInstance().uploadReadTime();
        assertNotNull(server.awaitRequest("/api/upload_experience_read", 5000));
        ExperienceDb.getInstance().recordReadTime(read("/books/a.txt", 15));   // the user reads on meanwhile
        ExperienceDb.getInstance().recordReadTime(read("/books/b.txt", 7));
        server.release("/api/upload_experience_read");
        // Polls while the total still reads 62, the value before the success is handled.
        for (int i = 0; i < 100 && ExperienceDb.getInstance().getTotalReadTime() == 62; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(22, ExperienceDb.getInstance().getTotalReadTime());
    }
}
