package com.torbedor.iReader.cartoon.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.Entrance.OnlineNavigator;
import com.torbedor.iReader.Entrance.OnlineNavigatorTest;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cartoon.ui.ActivityCartoon;
import com.torbedor.iReader.cartoon.ui.ActivityCartoonChapters;
import com.torbedor.iReader.cartoon.view.CartoonListView;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.sign.DigestLayoutTest;
import com.torbedor.iReader.ui.activity.ActivityContainer;
import com.torbedor.iReader.tools.Util;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.iReader.ui.activity.ReadBookFromShelfTest;
import com.vellelor.xincao.likan.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The store page's download of comic chapters (its download command's batch of chapters, as
 * the page sends it) queues them; each chapter's head is fetched from the address the page gave,
 * then the chapter's file that the head names is kept, one chapter after the other, also once the
 * comic reader that the batch opens at its first chapter is in front. A chapter whose head fails,
 * or whose order page is closed unpaid, is left paused and the batch goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class ComicChapterDownloadTest {

    @Rule
    public StandInServer server = new StandInServer();
    private String book;
    private boolean toManager;

    /** The comic reader and the screens over it that a test opened: closed after it, so that its session's work stops there. */
    private final List<Activity> opened = new ArrayList<>();

    @After
    public void removeQueue() {
        for (Activity activity : opened) ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(activity);
        CartoonDownloadManager.getInstance().removeTask(book);
    }

    @Test
    public void batchOfChaptersIsKept() throws Exception {
        byte[] first = answer("7401", 1), second = answer("7401", 2), third = answer("7401", 3);
        // the batch brings up the reader at its first chapter; the next chapters are kept with the reader in front
        assertTrue(download("7401", 2, 1, 2, 3) instanceof ActivityCartoon);
        List<String> asked = new ArrayList<>();
        for (StandInServer.Request head : server.requests()) {
            if (head.path.startsWith("/api/cartoon_chapter/")) asked.add(head.path);
        }
        // each chapter's head is asked once, in the queue's order
        assertEquals(Arrays.asList("/api/cartoon_chapter/7401/1", "/api/cartoon_chapter/7401/2", "/api/cartoon_chapter/7401/3"), asked);
        assertArrayEquals(first, kept("7401", 1));
        assertArrayEquals(second, kept("7401", 2));
        assertArrayEquals(third, kept("7401", 3));
    }

    /** A head that fails (404) leaves its chapter paused: the next chapter is kept, the failed head not asked on and on. */
    @Test
    public void failedHeadLetsTheBatchGoOn() throws Exception {
        byte[] second = answer("7402", 2);
        download("7402", 2, 1, 2);
        assertArrayEquals(second, kept("7402", 2));
        for (int i = 0; i < 20; i++) { // half a second more, in which a head asked on and on would show
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        int asked = server.requests("/api/cartoon_chapter/7402/1").size();
        assertTrue(String.valueOf(asked), asked >= 1 && asked <= 4);
        assertFalse(new File(PATH.getPaintPath("7402", "1")).exists());
    }

    /** ChapterId 1 queues chapter 0 too, through its fee head; a failed fee answer ends that step and the batch goes on. */
    @Test
    public void failedFeeHeadLetsTheBatchGoOn() throws Exception {
        byte[] first = answer("7403", 1), second = answer("7403", 2);
        download("7403", 1, 1, 2);
        assertEquals("0", server.requests("/api/chap_fee").get(0).param("cp"));
        assertArrayEquals(first, kept("7403", 1));
        assertArrayEquals(second, kept("7403", 2));
    }

    /**
     * ChapterId 4 queues chapter 3 through its fee head behind the batch's chapters 1, 2 and 4; its order page
     * opens over the reader that the batch brought up and is closed unpaid (Back): chapter 3 ends paused and
     * the batch goes on to chapter 4.
     */
    @Test
    public void unpaidOrderPageLetsTheBatchGoOn() throws Exception {
        server.answer("/api/chap_fee", 200, "<html><body>第3话 2 阅饼</body></html>".getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        answer("7405", 1);
        answer("7405", 2);
        byte[] fourth = answer("7405", 4);
        Activity reader = Launcher.run(command(store("7405"), "7405", 4, 1, 2, 4), 5000, ActivityCartoon.class);
        opened.add(reader);
        Activity fee = Launcher.run(reader, 5000, ActivityFee.class);
        assertEquals("3", server.requests("/api/chap_fee").get(0).param("cp"));
        fee.onBackPressed();
        shadowOf(reader).receiveResult(fee.getIntent(), shadowOf(fee).getResultCode(), null);
        assertArrayEquals(fourth, kept("7405", 4, reader));
        assertEquals(2, CartoonDownloadManager.getInstance().getDownloadInfo("7405", 3).downloadStatus);
    }

    /**
     * The batch goes on with the chapter list (the reader's contents, by finger) in front: the kept
     * chapters leave the queue, and chapter 2, whose head fails (404) once the list is in front, stays paused.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void batchWithTheChapterListInFront() throws Exception {
        answer("7406", 1);
        answer("7406", 3);
        String second = "/api/cartoon_chapter/7406/2";
        server.hold(second); // chapter 2's head (404) comes once the chapter list is in front
        Activity reader = Launcher.run(command(store("7406"), "7406", 2, 1, 2, 3), 5000, ActivityCartoon.class);
        ReadBookFromShelfTest.touch(reader, find(reader.getWindow().getDecorView())); // the page's centre: the menu
        ArrayList<View> contents = new ArrayList<>();
        ((ActivityCartoon) reader).getWindowControl().getMenuWindows().findViewsWithText(contents,
                reader.getString(R.string.cartoon_menu_cata_text), View.FIND_VIEWS_WITH_TEXT);
        ReadBookFromShelfTest.touch(reader, contents.get(0));
        Activity chapters = Launcher.run(reader, 5000, ActivityCartoonChapters.class);
        opened.addAll(Arrays.asList(chapters, reader));
        assertTrue(chapters instanceof ActivityCartoonChapters);
        for (int i = 0; i < 100 && server.requests(second).isEmpty(); i++) Launcher.run(chapters, 50, null);
        server.release(second);
        await(chapters, new File(PATH.getPaintPath("7406", "3")));
        for (int i = 0; i < 100 && CartoonDownloadManager.getInstance().hasPaint("7406", 3); i++) Launcher.run(chapters, 50, null);
        assertFalse(CartoonDownloadManager.getInstance().hasPaint("7406", 1));
        assertFalse(CartoonDownloadManager.getInstance().hasPaint("7406", 3));
        assertEquals(2, CartoonDownloadManager.getInstance().getDownloadInfo("7406", 2).downloadStatus);
    }

    /** The same batch with the batch selection screen (toManager) in front: SelectionsPresenter hands the messages on. */
    @Test
    public void batchWithTheSelectionScreenInFront() throws Exception {
        answer("7409", 1);
        answer("7409", 3);
        server.hold("/api/cartoon_chapter/7409/1"); // the batch waits until the selection screen is in front
        toManager = true;
        Activity selections = Launcher.run(command(store("7409"), "7409", 2, 1, 2, 3), 5000, ActivityContainer.class);
        opened.add(selections);
        server.release("/api/cartoon_chapter/7409/1");
        await(selections, new File(PATH.getPaintPath("7409", "3")));
        for (int i = 0; i < 100 && CartoonDownloadManager.getInstance().hasPaint("7409", 3); i++) Launcher.run(selections, 50, null);
        assertFalse(CartoonDownloadManager.getInstance().hasPaint("7409", 1));
        assertFalse(CartoonDownloadManager.getInstance().hasPaint("7409", 3));
        assertEquals(2, CartoonDownloadManager.getInstance().getDownloadInfo("7409", 2).downloadStatus);
    }

    /**
     * The store page, left (paused) before chapter 2's order answer (600) comes, drops that order as
     * an order page closed unpaid does: the batch goes on to chapter 3.
     */
    @Test
    public void orderAnswerToAPausedStorePageLetsTheBatchGoOn() throws Exception {
        server.answer("/api/chap_fee", 200, "<html><body>第2话 2 阅饼</body></html>".getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        answer("7407", 1);
        byte[] third = answer("7407", 3);
        Activity store = command(store("7407"), "7407", 3, 1, 3);
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(store); // the user leaves the app
        File file = new File(PATH.getPaintPath("7407", "3"));
        for (int i = 0; i < 100 && !file.exists(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertEquals("2", server.requests("/api/chap_fee").get(0).param("cp"));
        assertArrayEquals(third, kept("7407", 3));
    }

    /** "Pause all" in the download manager (the batch's selection screen, then Downloading) pauses the running chapter. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void pauseAllPausesTheRunningChapter() throws Exception {
        server.hold("/api/cartoon_chapter/7408/1"); // chapter 1's head is on its way while the finger comes
        toManager = true;
        Activity selections = Launcher.run(command(store("7408"), "7408", 2, 1, 2), 5000, ActivityContainer.class);
        View downloads = selections.findViewById(R.id.selections_downloads);
        for (int i = 0; i < 100 && (downloads == null || !downloads.isShown()); i++) {
            Launcher.run(selections, 50, null);
            downloads = selections.findViewById(R.id.selections_downloads);
        }
        ReadBookFromShelfTest.touch(selections, downloads);
        ArrayList<View> pause = new ArrayList<>();
        for (int i = 0; i < 100 && pause.isEmpty(); i++) {
            Launcher.run(selections, 50, null);
            selections.getWindow().getDecorView().findViewsWithText(pause, selections.getString(R.string.download_stop_all), View.FIND_VIEWS_WITH_TEXT);
        }
        assertEquals(1, CartoonDownloadManager.getInstance().getDownloadInfo("7408", 1).downloadStatus);
        ReadBookFromShelfTest.touch(selections, pause.get(0));
        assertEquals(2, CartoonDownloadManager.getInstance().getDownloadInfo("7408", 1).downloadStatus);
    }

    /** Under Downloading, a finger on a row's own status button pauses its chapter. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aRowsButtonPausesItsChapter() throws Exception {
        catalog("7413");
        server.hold("/api/cartoon_chapter/7413/1"); // chapter 1's head is on its way while the finger comes
        toManager = true;
        Activity selections = Launcher.run(command(store("7413"), "7413", 2, 1, 2), 5000, ActivityContainer.class);
        opened.add(selections);
        ReadBookFromShelfTest.touch(selections, shown(selections, null, R.id.selections_downloads, null));
        View row = shown(selections, top(selections), 0, "第一话 出海");
        while (row.findViewById(R.id.iv_tail) == null) row = (View) row.getParent();
        assertEquals(1, CartoonDownloadManager.getInstance().getDownloadInfo("7413", 1).downloadStatus);
        ReadBookFromShelfTest.touch(selections, row.findViewById(R.id.iv_tail));
        assertEquals(2, CartoonDownloadManager.getInstance().getDownloadInfo("7413", 1).downloadStatus);
    }

    /** Under Downloading, Clear then Cancel leaves Pause all pausing the running chapter. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void pauseAllPausesAfterACancelledClear() throws Exception {
        catalog("7415");
        server.hold("/api/cartoon_chapter/7415/1"); // chapter 1's head is on its way while the finger comes
        toManager = true;
        Activity selections = Launcher.run(command(store("7415"), "7415", 2, 1, 2), 5000, ActivityContainer.class);
        opened.add(selections);
        ReadBookFromShelfTest.touch(selections, shown(selections, null, R.id.selections_downloads, null));
        View pause = shown(selections, top(selections), 0, selections.getString(R.string.download_stop_all));
        ReadBookFromShelfTest.touch(selections, shown(selections, top(selections), 0, selections.getString(R.string.clear)));
        Launcher.run(selections, 1000, null, "Cancel");
        ReadBookFromShelfTest.touch(selections, pause);
        assertEquals(2, CartoonDownloadManager.getInstance().getDownloadInfo("7415", 1).downloadStatus);
    }

    /**
     * The download manager (the selection screen's Downloads, by finger) lists chapter 2, queued, under
     * Downloading, and under Downloaded the comic whose chapter 1 is kept; its row opens its detail with chapter 1.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void managerListsQueuedAndKeptChapters() throws Exception {
        catalog("7410");
        answer("7410", 1);
        server.hold("/api/cartoon_chapter/7410/2"); // chapter 2 stays queued
        toManager = true;
        Activity selections = Launcher.run(command(store("7410"), "7410", 2, 1, 2), 5000, ActivityContainer.class);
        opened.add(selections);
        await(selections, new File(PATH.getPaintPath("7410", "1")));
        ReadBookFromShelfTest.touch(selections, shown(selections, null, R.id.selections_downloads, null));
        View manager = top(selections);
        assertTrue(shown(selections, manager, 0, "第二话 风暴") != null); // Downloading
        ReadBookFromShelfTest.touch(selections, downloaded(selections, manager, "甲")); // the comic's row: W9 漫画, 甲
        assertTrue(shown(selections, top(selections), 0, "第一话 出海") != null);
        server.release("/api/cartoon_chapter/7410/2"); // chapter 2's head (404) ends in this case, not as the next one starts
        for (int i = 0; i < 100 && CartoonDownloadManager.getInstance().getDownloadInfo("7410", 2).downloadStatus != 2; i++) {
            Launcher.run(selections, 50, null);
        }
    }

    /**
     * Beside a kept chapter, chapter 2 checked by finger on the selection screen stays counted when
     * the screen comes back from the manager (Downloads, then Back): its Download button stays enabled.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aCheckedChapterStaysCountedOnResume() throws Exception {
        catalog("7414");
        answer("7414", 1);
        toManager = true;
        Activity selections = Launcher.run(command(store("7414"), "7414", 2, 1), 5000, ActivityContainer.class);
        opened.add(selections);
        await(selections, new File(PATH.getPaintPath("7414", "1")));
        for (int i = 0; i < 100 && CartoonDownloadManager.getInstance().hasPaint("7414", 1); i++) Launcher.run(selections, 50, null);
        View row = shown(selections, null, 0, "第二话 风暴");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        ReadBookFromShelfTest.touch(selections, row);
        View buy = selections.findViewById(R.id.selections_buy);
        assertTrue(buy.isEnabled());
        ReadBookFromShelfTest.touch(selections, shown(selections, null, R.id.selections_downloads, null));
        assertTrue(shown(selections, null, R.id.download_tab_downloaded, null) != null); // the manager
        selections.onBackPressed();
        Launcher.run(selections, 200, null);
        assertFalse(selections.isFinishing());
        assertTrue(buy.isEnabled());
    }

    /**
     * The comic's detail (its row under Downloaded, both chapters kept), chapter 1's menu and Delete; Back
     * shows the manager again, whose row now counts one chapter: the manager, paused under the detail, reloads on resume.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void backAfterAChaptersDeleteShowsTheNewCount() throws Exception {
        catalog("7412");
        answer("7412", 1);
        answer("7412", 2);
        toManager = true;
        Activity selections = Launcher.run(command(store("7412"), "7412", 2, 1, 2), 5000, ActivityContainer.class);
        opened.add(selections);
        await(selections, new File(PATH.getPaintPath("7412", "1")));
        await(selections, new File(PATH.getPaintPath("7412", "2")));
        // the Downloaded tab lists a comic from its chapters' files and its chapter list (paintlist/7412), which the
        // list requests (the reader's and the selection screen's) write last, through a ".o" temp, on their own threads
        File list = new File(PATH.getPaintListPath("7412"));
        for (int i = 0; i < 100 && (CartoonDownloadManager.getInstance().getDownloadInfo("7412", 2) != null
                && CartoonDownloadManager.getInstance().getDownloadInfo("7412", 2).downloadStatus != 4
                || !list.exists() || new File(list.getPath() + ".o").exists()); i++) {
            Launcher.run(selections, 50, null); // both chapters kept and the list in place before the manager lists them
        }
        ReadBookFromShelfTest.touch(selections, shown(selections, null, R.id.selections_downloads, null));
        View manager = top(selections);
        ReadBookFromShelfTest.touch(selections, downloaded(selections, manager, "2话"));
        View chapter = shown(selections, top(selections), 0, "第一话 出海");
        while (chapter.findViewById(R.id.iv_download_more) == null) chapter = (View) chapter.getParent();
        ReadBookFromShelfTest.touch(selections, chapter.findViewById(R.id.iv_download_more));
        DigestLayoutTest.touch(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menu_delete));
        Launcher.run(selections, 500, null, "Delete");
        File first = new File(PATH.getPaintPath("7412", "1"));
        for (int i = 0; i < 100 && first.exists(); i++) Launcher.run(selections, 50, null);
        assertFalse(first.exists());
        selections.onBackPressed();
        View count = shown(selections, manager, 0, "1话");
        assertTrue(count != null && count.isShown());
    }

    /**
     * A chapter kept through its head leaves the queue; queued again (a new task, its file and head
     * gone) on a head that now fails (404), the new task's own head is asked and it ends paused.
     */
    @Test
    public void chapterQueuedAgainAfterItsHeadEnded() throws Exception {
        book = "7414";
        answer("7414", 1);
        CartoonDownloadManager manager = CartoonDownloadManager.getInstance();
        String head = server.base() + "/api/cartoon_chapter/7414/1";
        CartoonDownloadTask first = manager.createTask("7414", 1, "", head);
        manager.addTasks("7414", new ArrayList<>(Arrays.asList(first)));
        for (int i = 0; i < 100 && first.getDownloadInfo().downloadStatus != 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        manager.markPaintFinished(new CartoonDownloadResult("7414", 1, first.getDownloadInfo()));
        assertTrue(new File(PATH.getPaintPath("7414", "1")).delete()); // the chapter was kept
        new File(PATH.getCartoonPaintHeadPath("7414", "1")).delete();
        server.answer("/api/cartoon_chapter/7414/1", 404, "");
        CartoonDownloadTask again = manager.createTask("7414", 1, "", head);
        manager.addTasks("7414", new ArrayList<>(Arrays.asList(again)));
        for (int i = 0; i < 100 && again.getDownloadInfo().downloadStatus == 1; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertEquals(2, again.getDownloadInfo().downloadStatus);
    }

    /**
     * Chapter 2's order answer (its fee head, ChapterId 3) with the batch selection screen in front
     * opens its order page over it; closed unpaid (Back), the order is dropped and chapter 2 left paused.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void orderAnswerWithTheSelectionScreenInFront() throws Exception {
        String order = "<html><body>第2话 2 阅饼</body></html>";
        server.answer("/api/chap_fee", 200, order.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        answer("7411", 1);
        server.hold("/api/cartoon_chapter/7411/1"); // the batch waits until the selection screen is in front
        toManager = true;
        Activity selections = Launcher.run(command(store("7411"), "7411", 3, 1), 5000, ActivityContainer.class);
        opened.add(selections);
        server.release("/api/cartoon_chapter/7411/1");
        Activity fee = Launcher.run(selections, 5000, ActivityFee.class);
        assertTrue(fee instanceof ActivityFee);
        assertEquals(order, shadowOf(page(fee)).getLastLoadDataWithBaseURL().data);
        fee.onBackPressed();
        shadowOf(selections).receiveResult(fee.getIntent(), shadowOf(fee).getResultCode(), null);
        assertEquals(2, CartoonDownloadManager.getInstance().getDownloadInfo("7411", 2).downloadStatus);
    }

    /**
     * The store opens a paid chapter (no batch) in the comic reader; its fee head answers the order
     * page, which opens over the reader with that answer; the page's order (FeeType 2) keeps the chapter
     * (its head, from the address it gives), which the reader shows once the order page is left.
     */
    @Test
    public void paidChapterOrderedInTheReader() throws Exception {
        String order = "<html><body>第1话 2 阅饼 <a>购买</a></body></html>";
        server.answer("/api/chap_fee", 200, order.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        answer("7404", 1);
        Activity store = store("7404");
        bridge(store).do_command("{\"Action\":\"download\",\"Data\":{\"DownloadInfo\":{\"Type\":2,\"FileName\":\"海上\",\"FileId\":7404,"
                + "\"DownloadUrl\":\"\",\"ChapterId\":1},\"Charging\":{\"Price\":\"0\"},\"bookCatalog\":{\"type\":2}}}");
        Activity reader = Launcher.run(store, 5000, ActivityCartoon.class);
        opened.add(reader);
        Activity fee = Launcher.run(reader, 5000, ActivityFee.class);
        assertTrue(fee instanceof ActivityFee);
        assertEquals(2, fee.getIntent().getIntExtra("start_from", 0));
        assertFalse(((ActivityBase) reader).isDialogProgressShown()); // the opening dialog is gone
        assertEquals(order, shadowOf(page(fee)).getLastLoadDataWithBaseURL().data);
        assertFalse(new File(PATH.getCartoonPaintHeadPath("7404", "1")).exists());

        String head = server.base() + "/api/cartoon_chapter/7404/1";
        bridge(fee).do_command("{\"Action\":\"order\",\"Data\":{\"DownloadInfo\":{\"Type\":2,\"DownloadUrl\":\"" + head
                + "\",\"Ebk3DownloadUrl\":\"\",\"FileName\":\"海上\",\"FileId\":7404,\"FeeUnit\":0,\"ChapterId\":1},"
                + "\"Charging\":{\"FeeType\":\"2\"},\"bookCatalog\":{\"type\":2}}}");
        File kept = new File(PATH.getCartoonPaintHeadPath("7404", "1")); // the chapter's head, the reader's key to it
        for (int i = 0; i < 100 && !kept.exists(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8).contains("\"chapName\":\"第1话\""));
        // back on the order page: the reader shows the chapter's one page between its neighbours' placeholders
        fee.onBackPressed();
        assertTrue(fee.isFinishing());
        // the order page's own request: the head step, ended with the order page in front, asks for the reader too
        shadowOf(reader).receiveResult(fee.getIntent(), shadowOf(fee).getResultCode(), null);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(reader);
        CartoonListView list = find(reader.getWindow().getDecorView());
        for (int i = 0; i < 100 && list.getAdapter().getCount() < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertEquals(3, list.getAdapter().getCount());
    }

    /** The comic's chapter list (W9 漫画 by 甲: 第一话 出海, 第二话 风暴), which the manager's rows name. */
    private void catalog(String book) {
        server.answer("/api/cartoon_chaplist_update", "{\"attr\":{\"bookId\":\"" + book + "\",\"bookName\":\"W9 漫画\",\"totalcp\":2,"
                + "\"author\":\"甲\",\"cs\":\"1\",\"version\":1},\"freecp\":[1,2],\"chapters\":[{\"id\":1,\"chapterName\":\"第一话 出海\"},"
                + "{\"id\":2,\"chapterName\":\"第二话 风暴\"}]}");
    }

    /** The manager's Downloaded tab (by finger), until its comic row with the text is in place; returns the row. */
    private static View downloaded(Activity front, View manager, String text) throws Exception {
        ReadBookFromShelfTest.touch(front, manager.findViewById(R.id.download_tab_downloaded));
        View row = shown(front, manager, 0, text);
        int[] at = {-1, 0};
        for (int i = 0; i < 100 && at[0] < 0; i++) { // the frames that scroll the pager to Downloaded
            ((ViewPager) manager.findViewById(R.id.download_pager)).computeScroll();
            Launcher.run(front, 20, null);
            row.getLocationInWindow(at);
        }
        return row;
    }

    private static View top(Activity activity) {
        return ((ActivityBase) activity).getCoverFragmentManager().getTopFragment().getView();
    }

    /** The chapter's own head (in the clear), naming the chapter's own file; returns the file's bytes. */
    private byte[] answer(String book, int chapter) {
        server.answer("/api/cartoon_chapter/" + book + "/" + chapter, "{\"bookID\":\"" + book + "\",\"bookName\":\"海上\",\"chapID\":"
                + chapter + ",\"chapName\":\"第" + chapter + "话\",\"epubURL\":\"" + server.base() + "/api/cartoon_paint/" + book + "/"
                + chapter + "\",\"pageList\":[{\"index\":1,\"type\":\"p1\",\"url\":\"u1\",\"width\":0,\"height\":600,\"size\":480}]}");
        byte[] paint = {(byte) chapter, 2, 3};
        server.answer("/api/cartoon_paint/" + book + "/" + chapter, 200, paint, "application/octet-stream");
        return paint;
    }

    private static byte[] kept(String book, int chapter) throws Exception {
        return Files.readAllBytes(new File(PATH.getPaintPath(book, String.valueOf(chapter))).toPath());
    }

    /** Runs the app (bringing up what it starts) up to about 5 s until the chapter's file is kept; returns its bytes. */
    private static byte[] kept(String book, int chapter, Activity front) throws Exception {
        await(front, new File(PATH.getPaintPath(book, String.valueOf(chapter))));
        return kept(book, chapter);
    }

    /** Runs the app, bringing up each screen it starts, until the file is there or about 5 s pass; returns the screen in front. */
    private static Activity await(Activity front, File file) throws Exception {
        for (int i = 0; i < 100 && !file.exists(); i++) front = Launcher.run(front, 50, null);
        return front;
    }

    /**
     * On Wi-Fi, from the start to the shelf, then the store page at the stand-in server, whose download
     * command (with the given ChapterId) sends the chapters; the app runs until the last one's file is kept
     * (or about 5 s). Returns the screen in front.
     */
    private Activity download(String book, int chapterId, int... chapters) throws Exception {
        Activity store = command(store(book), book, chapterId, chapters);
        return await(store, new File(PATH.getPaintPath(book, String.valueOf(chapters[chapters.length - 1]))));
    }

    /** The store page's download command for the comic's batch of chapters, with the given ChapterId. */
    private Activity command(Activity store, String book, int chapterId, int... chapters) {
        StringBuilder batch = new StringBuilder();
        for (int chapter : chapters) {
            batch.append(batch.length() > 0 ? "," : "").append("{\"id\":").append(chapter).append(",\"downloadURL\":\"")
                    .append(server.base()).append("/api/cartoon_chapter/").append(book).append("/").append(chapter).append("\"}");
        }
        Util.resetLastClickTime(); // the selection screen (toManager) opens once in 1.5 s of real time, across cases too
        bridge(store).do_command(
                "{\"Action\":\"download\",\"Data\":{\"DownloadInfo\":{\"Type\":2,\"FileName\":\"海上\",\"FileId\":" + book
                + ",\"DownloadUrl\":\"\",\"ChapterId\":" + chapterId + "},\"Charging\":{\"Price\":\"0\"},\"bookCatalog\":{\"type\":2},"
                + "\"batchData\":{\"toManager\":" + toManager + ",\"batchChapters\":[" + batch + "]}}}");
        return store;
    }

    /** On Wi-Fi, from the start to the shelf, then the store page of the comic at the stand-in server. */
    private Activity store(String book) throws Exception {
        this.book = book;
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Launcher.grantManifestPermissions();
        Activity shelf = Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        OnlineNavigator.startWebPage(shelf, server.base() + "/store/cartoon/" + book, true);
        return Launcher.run(shelf, 5000, ActivityWeb.class);
    }

    /** Runs the app up to about 5 s until the view of the id (or, with id 0, the text) in root is shown; returns it. */
    private static View shown(Activity front, View root, int id, String text) throws Exception {
        ArrayList<View> found = new ArrayList<>();
        for (int i = 0; i < 100 && (found.isEmpty() || !found.get(0).isShown()); i++) {
            Launcher.run(front, 50, null);
            found.clear();
            View in = root == null ? front.getWindow().getDecorView() : root;
            if (id != 0 && in.findViewById(id) != null) found.add(in.findViewById(id));
            if (id == 0) in.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        }
        return found.isEmpty() ? null : found.get(0);
    }

    private static CustomWebView page(Activity activity) {
        return (CustomWebView) OnlineNavigatorTest.find(activity.getWindow().getDecorView());
    }

    private static JavascriptAction bridge(Activity activity) {
        return (JavascriptAction) shadowOf(page(activity)).getJavascriptInterface(CustomWebView.JS_INTERFACE_NAME);
    }

    private static CartoonListView find(View view) {
        if (view instanceof CartoonListView) return (CartoonListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CartoonListView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
