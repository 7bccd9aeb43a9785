package com.torbedor.iReader.cartoon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.Shelf;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.CartoonUtils;
import com.torbedor.iReader.cartoon.view.CartoonListView;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.CartoonViewPager;
import com.torbedor.iReader.sign.DigestLayoutTest;
import com.torbedor.iReader.tools.FILE;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.iReader.ui.activity.ReadBookFromShelfTest;
import com.vellelor.xincao.likan.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * At a phone's size and by finger, a comic of three chapters (their heads kept as a
 * download keeps them, its pages at the stand-in server) opened from its cover at chapter 2:
 * Contents -> chapter 3 shows chapter 3 in the open reader; in the scroll mode chapter 1, put in
 * front, leaves 2:1 shown; a page that the server does not have (404) shows its retry, and a finger
 * on it asks for the page again (in the page mode, where the page's picture takes touches too).
 * Scrolled back, the page read keeps its place; the last chapter's end is no stop; a chapter
 * that fails to open leaves the page shown.
 * A neighbour chapter that fails is asked for once, then by its placeholder's retry; a failed open after
 * scrolling stays on the page it came back to; in the page mode the view shown is the current page's.
 * In the page mode a chapter from Contents is kept as the read position; on a mobile network the reader
 * asks before it downloads the pages.
 * A tap whose finger rests a few pixels off its down point while moves arrive opens the menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ComicReaderByFingerTest {

    /**
     * Records every request; paths without an answer get a 404, which is what makes pages and
     * chapter 3's head fail.
     */
    @Rule
    public StandInServer server = new StandInServer();
    /** A comic id of its own for each test: the shelf's database outlives a test in this JVM. */
    private static int sBook = 7360;
    /**
     * JUnit builds a new instance per test, so each test increments the static counter: the first
     * test gets 7361, the next 7362 and so on.
     */
    private final String book = String.valueOf(++sBook);
    /**
     * Set by open and reused by the pageModeKeepsTheChapterFromContents test to reopen the comic
     * from its cover.
     */
    private ActivityBookShelf shelf;
    private ActivityCartoon reader;
    /**
     * Both views are looked up on every open; the visible one decides which helpers read from.
     */
    private CartoonListView list;
    private CartoonViewPager pager;

    @Before
    public void keepTheHeads() throws Exception {
        // Each test starts on Wi-Fi so that no network prompt shows unless a test switches to
        // mobile itself.
        network(ConnectivityManager.TYPE_WIFI);
        for (int chapter = 1; chapter <= 3; chapter++) {
            FILE.writeFile(("{\"bookID\":\"" + book + "\",\"bookName\":\"海上\",\"chapID\":" + chapter + ",\"chapName\":\"第" + chapter
                    + "话\",\"pageList\":[{\"index\":1,\"type\":\"p1\",\"url\":\"" + server.base() + "/api/cartoon_page/" + book + "/"
                    + chapter + "/1\",\"width\":0,\"height\":600,\"size\":480},{\"index\":2,\"type\":\"p2\",\"url\":\""
                    + server.base() + "/api/cartoon_page/" + book + "/" + chapter + "/2\",\"width\":0,\"height\":600,\"size\":480}]}")
                    .getBytes("UTF-8"), PATH.getCartoonPaintHeadPath(book, String.valueOf(chapter)));
        }
    }

    /** The read mode outlives the test in this JVM: the scroll mode again. */
    @After
    public void scrollModeAgain() {
        // Without this reset, a test that switched to the page mode with the flag value 4 would
        // leave the next test in that mode.
        CartoonHelper.updateReadModeFlags(false, CartoonHelper.TYPE_CARTOON, 8);
    }

    /** Contents -> chapter 3: the chapter list opens the reader that is open (SINGLE_TOP|CLEAR_TOP), which shows 3:1. */
    @Test
    public void contentsOpensChapterThreeInTheOpenReader() throws Exception {
        open(2, 1);
        contentsToChapterThree();
    }

    /** In the page mode, after Contents -> chapter 3 the view on the screen is 3:1's, with its picture. */
    @Test
    public void pageModeShowsTheViewOfChapterThree() throws Exception {
        Bitmap picture = keepPictures();
        CartoonHelper.updateReadModeFlags(false, CartoonHelper.TYPE_CARTOON, 4);
        open(2, 1);
        contentsToChapterThree();
        CartoonPageView shows = null;
        // Polls for up to about 5 s; the pager's current view is the child whose left edge equals
        // the pager's scrollX, and the loop ends when that child holds the very Bitmap instance
        // put in memory.
        for (int i = 0; i < 100 && (shows == null || shows.getBitmap() != picture); i++) {
            Launcher.run(reader, 50, null);
            for (int c = 0; c < pager.getChildCount(); c++) {
                shows = pager.getChildAt(c).getLeft() == pager.getScrollX() ? (CartoonPageView) pager.getChildAt(c) : shows;
            }
        }
        assertEquals(page("3:1"), shows);
        assertEquals(picture, shows.getBitmap());
    }

    /** In the page mode, Contents -> chapter 3, and the reader closed: the shelf's cover opens it again at 3:1. */
    @Test
    public void pageModeKeepsTheChapterFromContents() throws Exception {
        keepPictures();
        CartoonHelper.updateReadModeFlags(false, CartoonHelper.TYPE_CARTOON, 4);
        open(2, 1);
        contentsToChapterThree();
        // The back key finishes the reader, but Robolectric does not run its lifecycle, so pause,
        // stop and destroy are called by hand, and the shelf underneath is resumed the same way.
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(reader.isFinishing());
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(reader);
        ShadowInstrumentation.getInstrumentation().callActivityOnStop(reader);
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(reader);
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(shelf); // under the reader
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(shelf);
        // the shelf reloads its books on the pool (a loaded run: after the first look)
        for (int i = 0; i < 100 && CartoonUtils.parseOpenPosition(Shelf.cover(Shelf.fragment(shelf), PATH.getPaintPath(book, "2")).getBookItem(0).sortKey)[0] != 3; i++) {
            Launcher.run(shelf, 50, null);
        }
        // Presses that same cover and expects 3:1, not the chapter the book was first shelved at.
        open(shelf, 2, "3:1");
    }

    /** On a mobile network the reader asks before a page is downloaded; going on, the pages are asked for, asked once. */
    @Test
    public void mobileNetworkAsksThenLoadsThePages() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        try {
            open(2, 1);
            Dialog prompt = prompt(null);
            // While the prompt is up, no page has been requested yet.
            assertEquals(0, server.requests("/api/cartoon_page/" + book + "/2/1").size());
            DigestLayoutTest.touch(((android.support.v7.app.AlertDialog) prompt).getButton(Dialog.BUTTON_POSITIVE));
            // Waiting for page 2's request also covers page 1, asked for earlier.
            for (int i = 0; i < 100 && server.requests("/api/cartoon_page/" + book + "/2/2").isEmpty(); i++) {
                Launcher.run(reader, 50, null);
            }
            assertTrue(!server.requests("/api/cartoon_page/" + book + "/2/1").isEmpty() && !server.requests("/api/cartoon_page/" + book + "/2/2").isEmpty());
            // The prompt is gone and is still the latest dialog, so no second prompt showed while
            // the pages loaded.
            assertTrue(!prompt.isShowing() && prompt == ShadowDialog.getLatestDialog());
        } finally {
            network(ConnectivityManager.TYPE_WIFI);
        }
    }

    /** On a mobile network, declined: the page shows its retry, and a finger on it asks again. */
    @Test
    public void declinedMobileNetworkAsksAgainOnARetry() throws Exception {
        CartoonHelper.updateReadModeFlags(false, CartoonHelper.TYPE_CARTOON, 4);
        network(ConnectivityManager.TYPE_MOBILE);
        try {
            open(2, 1);
            Dialog first = prompt(null);
            // Declining leaves 2:1 unloaded, so its retry view turns shown and clickable; the loop
            // waits for that.
            DigestLayoutTest.touch(((android.support.v7.app.AlertDialog) first).getButton(Dialog.BUTTON_NEGATIVE));
            View retry = null;
            for (int i = 0; i < 100 && (retry == null || !retry.isShown() || !retry.isClickable()); i++) {
                Launcher.run(reader, 50, null);
                retry = page("2:1") == null ? null : page("2:1").findViewById(R.id.cartoon_loading_view);
            }
            assertEquals(0, server.requests("/api/cartoon_page/" + book + "/2/1").size());
            ReadBookFromShelfTest.touch(reader, retry);
            // The retry does not load straight away: it must raise a new prompt, a dialog other
            // than the declined one.
            prompt(first);
        } finally {
            network(ConnectivityManager.TYPE_WIFI);
        }
    }

    /** Runs the reader until a network prompt other than the one given shows, and gives it. */
    private Dialog prompt(Dialog before) throws Exception {
        Dialog prompt = null;
        // A dialog counts only when it differs from before, is showing and contains the
        // delete_source_checkbox view, so unrelated dialogs and the previous prompt are skipped.
        for (int i = 0; i < 100 && (prompt == null || prompt == before || !prompt.isShowing() || prompt.findViewById(R.id.delete_source_checkbox) == null); i++) {
            Launcher.run(reader, 50, null);
            prompt = ShadowDialog.getLatestDialog();
        }
        assertTrue(prompt != before && prompt.isShowing() && prompt.findViewById(R.id.delete_source_checkbox).isShown());
        return prompt;
    }

    /** The phone's network (Wi-Fi, or mobile), connected. */
    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the active network info with a connected one of the given type, which the
        // reader reads to decide whether to prompt.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * 2:1's and 3:1's pictures kept in the app's memory, as after they were read (the decoder stand-in decodes no
     * page); 2:1's retry is not under the finger that opens the menu in the page mode.
     */
    private Bitmap keepPictures() {
        // One 48x60 Bitmap instance serves both pages, so a test can check by identity that the
        // shown view holds it.
        Bitmap picture = Bitmap.createBitmap(48, 60, Bitmap.Config.RGB_565);
        for (String chapter : new String[] {"2", "3"}) {
            // Keyed by each chapter's first page path in the image loader's engine, where the
            // reader finds them without any request.
            VolleyLoader.getInstance().getImageLoader().getEngine().putBitmap(PATH.getPaintPagePath(book, chapter, "1"), picture);
        }
        return picture;
    }

    /** From the open reader's menu, Contents -> chapter 3; the reader shows 3:1. */
    private void contentsToChapterThree() throws Exception {
        // The chapters screen's list request now gets a real answer, with the shared LIST text's
        // book id swapped for this test's id.
        server.answer("/api/cartoon_chaplist_update", ComicReaderTest.LIST.replace("7301", book));
        ReadBookFromShelfTest.touch(reader, shows()); // the page's centre: the menu
        ReadBookFromShelfTest.touch(reader, ComicReaderTest.withText(reader.getWindowControl().getMenuWindows(), reader.getString(R.string.cartoon_menu_cata_text)));
        Activity chapters = Launcher.run(reader, 5000, ActivityCartoonChapters.class);
        View row = null;
        // Polls until the row for chapter 3 is laid out and shown before touching it.
        for (int i = 0; i < 100 && (row == null || !row.isShown()); i++) {
            Launcher.run(chapters, 50, null);
            row = ComicReaderTest.withText(chapters.getWindow().getDecorView(), "第三话 靠岸");
        }
        ReadBookFromShelfTest.touch(chapters, row);
        // Touching the row must finish the chapters screen and start ActivityCartoon with
        // FLAG_ACTIVITY_CLEAR_TOP set.
        assertTrue(chapters.isFinishing());
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityCartoon.class.getName(), open.getComponent().getClassName());
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // as the system hands it on: the reader under the list gets the intent and comes back in front
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(reader, open);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(reader);
        await("3:1");
    }

    /** The chapter before, put in front of the list, leaves the page shown where it was. */
    @Test
    public void chapterPutInFrontKeepsThePageShown() throws Exception {
        open(2, 1);
        // The list being visible shows the reader is in the scroll mode that @After restores.
        assertEquals(View.VISIBLE, list.getVisibility());
        // The reader puts chapter 1 in front on its own; the test waits for the adapter's first
        // chapter to become 1 and then checks that 2:1 is still the first visible page.
        for (int i = 0; i < 100 && ((CartoonPageAdapter) list.getAdapter()).getFirstChapterId() != 1; i++) {
            Launcher.run(reader, 50, null);
        }
        assertEquals(1, ((CartoonPageAdapter) list.getAdapter()).getFirstChapterId());
        assertEquals("2:1", shown());
    }

    /** A finger on the page's centre, resting 15 px off its down point over six moves, opens the menu. */
    @Test
    public void restingFingerOpensTheMenu() throws Exception {
        open(2, 1);
        View window = reader.getWindow().getDecorView();
        int[] at = new int[2];
        list.getLocationInWindow(at);
        // The finger goes down in the list's centre, then six moves 20 ms apart each report it 15
        // px to the right, and it lifts there at 140 ms.
        float x = at[0] + list.getWidth() / 2f;
        float y = at[1] + list.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 6; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + 15, y, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 140, MotionEvent.ACTION_UP, x + 15, y, 0));
        Launcher.run(reader, 500, null);
        // The menu must open: the 15 px offset and the moves must not turn the tap into a drag.
        assertTrue(reader.getWindowControl().hasShowMenu());
    }

    /** In the page mode, the page's answer is 404: the page shows its retry over it, and a finger on it asks again. */
    @Test
    public void failedPageShowsItsRetryAndAsksAgain() throws Exception {
        CartoonHelper.updateReadModeFlags(false, CartoonHelper.TYPE_CARTOON, 4);
        open(2, 1);
        View retry = null;
        // Polls until 2:1's retry view (cartoon_loading_view inside the page view) is shown and
        // clickable after the 404.
        for (int i = 0; i < 100 && (retry == null || !retry.isShown() || !retry.isClickable()); i++) {
            Launcher.run(reader, 50, null);
            retry = page("2:1") == null ? null : page("2:1").findViewById(R.id.cartoon_loading_view);
        }
        assertTrue(retry.isShown() && retry.isClickable());
        int[] at = new int[2];
        retry.getLocationInWindow(at);
        View window = reader.getWindow().getDecorView();
        // The retry lies wholly inside the window and is at least 24 px tall, so a finger can
        // reach it.
        assertTrue(at[1] >= 0 && at[1] + retry.getHeight() <= window.getHeight() && retry.getHeight() >= 24);
        int asked = server.requests("/api/cartoon_page/" + book + "/2/1").size();
        // At least the first load of 2:1 has happened; that count is the baseline for the tap.
        assertTrue(asked >= 1);
        ReadBookFromShelfTest.touch(reader, retry);
        for (int i = 0; i < 100 && server.requests("/api/cartoon_page/" + book + "/2/1").size() == asked; i++) {
            Launcher.run(reader, 50, null);
        }
        assertEquals(asked + 1, server.requests("/api/cartoon_page/" + book + "/2/1").size());
        // The page stays at 2:1 and no menu opens, so the touch went to the retry and not to the
        // page or the menu gesture.
        assertEquals("2:1", shown()); // the finger reached the retry, not the page's picture under it
        assertTrue(!reader.getWindowControl().hasShowMenu());
    }

    /** Reading 2:2 and scrolling back, chapter 1 put in front leaves 2:1 (the page read) where it was on the screen. */
    @Test
    public void scrolledBackThePageReadKeepsItsPlace() throws Exception {
        open(2, 2);
        // Starting at 2:2, a 1700 px downward swipe scrolls back so 2:1 shows, and the end
        // placeholder asks for chapter 3; the test waits for it to be added at the end.
        swipe(1700); // 2:1 shows under the placeholder; the end placeholder asks for chapter 3
        for (int i = 0; i < 100 && ((CartoonPageAdapter) list.getAdapter()).getLastChapterId() != 3; i++) {
            Launcher.run(reader, 50, null);
        }
        // A short swipe brings the start placeholder in, which asks for chapter 1; 2:1's top is
        // noted before chapter 1 is added.
        swipe(200); // the placeholder asks for chapter 1
        int top = page("2:1").getTop();
        for (int i = 0; i < 100 && ((CartoonPageAdapter) list.getAdapter()).getFirstChapterId() != 1; i++) {
            Launcher.run(reader, 50, null);
        }
        assertEquals(1, ((CartoonPageAdapter) list.getAdapter()).getFirstChapterId());
        // After chapter 1 is put in front, 2:1 has the same top and 1:2's bottom touches it, so
        // the insert did not move the page read.
        assertEquals(top, page("2:1").getTop());
        assertEquals(top, page("1:2").getBottom()); // the page before fills the screen above it
    }

    /** At the last chapter (3:2, the book's 3 chapters known), scrolling back brings chapter 2. */
    @Test
    public void lastChapterScrolledBackBringsTheChapterBefore() throws Exception {
        // Writes the chapter list on disk so the reader knows the book has three chapters, then
        // waits for its own list request, which follows the kept list being read.
        FILE.writeFile(ComicReaderTest.LIST.replace("7301", book).getBytes("UTF-8"), PATH.getPaintListPath(book));
        open(3, 2);
        assertTrue(server.awaitRequest("/api/cartoon_chaplist_update", 5000) != null); // after the kept list is read
        // Reaching the end asks for a chapter 4 that does not exist; that must not stop the next
        // swipe from bringing chapter 2 in front.
        swipe(1700); // the end placeholder asks for a chapter 4, which the book has not
        Launcher.run(reader, 100, null);
        swipe(200);
        for (int i = 0; i < 100 && ((CartoonPageAdapter) list.getAdapter()).getFirstChapterId() != 2; i++) {
            Launcher.run(reader, 50, null);
        }
        assertEquals(2, ((CartoonPageAdapter) list.getAdapter()).getFirstChapterId());
    }

    /**
     * The menu's next chapter, whose head the server does not have (404): the reader comes back to 2:1.
     * Scrolled first, it comes back to 2:1 at the top and stays there.
     */
    @Test
    public void chapterThatFailsToOpenLeavesThePageShown() throws Exception {
        // Without chapter 3's head on disk the reader has to ask the server for it, and the server
        // answers 404.
        FILE.delete(PATH.getCartoonPaintHeadPath(book, "3"));
        open(2, 1);
        // A negative dy swipes up from near the screen's foot, scrolling forward so 2:1 is no
        // longer at the top before the failed open.
        swipe(-800);
        ReadBookFromShelfTest.touch(reader, list); // the page's centre: the menu
        ReadBookFromShelfTest.touch(reader, reader.getWindowControl().getMenuWindows().findViewById(R.id.read_next_Chap));
        // The head request is chap_fee, with the chapter in its cp parameter.
        StandInServer.Request asked = server.awaitRequest("/api/chap_fee", 5000);
        assertEquals("3", asked.param("cp"));
        await("2:1");
        // The toast's first child holds its text, which must be the book_open_error string.
        TextView toast = (TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0);
        assertEquals(reader.getString(R.string.book_open_error), toast.getText().toString());
        Launcher.run(reader, 500, null);
        assertEquals("2:1", shown());
        // The reader returns to 2:1 with its top at 0 and keeps it there for another 500 ms.
        assertEquals(0, page("2:1").getTop());
    }

    /** The next chapter's head answers 404: a drag past chapter 2's end asks for it once; its placeholder's retry asks again. */
    @Test
    public void failedNeighbourIsAskedForOnce() throws Exception {
        FILE.delete(PATH.getCartoonPaintHeadPath(book, "3"));
        open(2, 1);
        // Three drags to chapter 2's end, each followed by 300 ms of running, would each ask again
        // if failures were retried on scroll; askedFor(3) must stay 1.
        for (int i = 0; i < 3; i++) {
            swipe(-1700); // on to chapter 2's end, where the end placeholder asks for chapter 3
            Launcher.run(reader, 300, null);
        }
        assertEquals(1, askedFor(3));
        // The end placeholder's retry view is the only way left to ask again; a touch on it must
        // make a second request.
        View retry = page("end") == null ? null : page("end").findViewById(R.id.cartoon_loading_view);
        assertTrue(retry != null && retry.isShown() && retry.isClickable());
        ReadBookFromShelfTest.touch(reader, retry);
        for (int i = 0; i < 100 && askedFor(3) == 1; i++) {
            Launcher.run(reader, 50, null);
        }
        assertEquals(2, askedFor(3));
    }

    /** The heads of the chapter asked for (chap_fee cp=chapter). */
    private int askedFor(int chapter) {
        int asked = 0;
        // Counts only chap_fee requests whose cp equals the chapter, so requests for other
        // chapters do not count.
        for (StandInServer.Request request : server.requests("/api/chap_fee")) {
            asked += String.valueOf(chapter).equals(request.param("cp")) ? 1 : 0;
        }
        return asked;
    }

    /** A quick swipe (the finger moves down by dy, or up from the screen's foot), resting before it lifts. */
    private void swipe(int dy) {
        View window = reader.getWindow().getDecorView();
        // A positive dy starts 100 px below the top; a negative one starts 100 px above the
        // bottom, so the finger stays on screen either way.
        float from = dy > 0 ? 100 : window.getHeight() - 100;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++) {
            // Event 0 is the down, event 11 the up, the rest moves; moves 1 to 9 are 20 ms apart,
            // then event 10 comes at 1000 ms and the up at 1100 ms.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // y is from + dy * min(i, 10) / 10, so the finger covers dy in ten equal steps and the
            // up is at the same point as event 10. With dy = 1700, y runs from 100 to 1800 in 170
            // px steps. The long gap before the last move keeps the lift slow.
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + (i < 10 ? 20 * i : 100 * i), action, window.getWidth() / 2f, from + dy * Math.min(i, 10) / 10f, 0));
        }
    }

    /** From the start, the comic (left at chapter:page) opened by a finger on its cover; the reader shows it. */
    private void open(int chapter, int pageId) throws Exception {
        // Saves the shelf entry at chapter:page, then starts the app from its launcher and waits
        // up to 20 s for the shelf.
        CartoonUtils.saveBookItem(book, chapter, pageId, "海上", 0, false, null);
        Launcher.grantManifestPermissions();
        shelf = (ActivityBookShelf) Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        open(shelf, chapter, chapter + ":" + pageId);
    }

    /** A finger on the cover of the comic (shelved at chapter): the reader opens and shows the page. */
    private void open(ActivityBookShelf shelf, int chapter, String page) throws Exception {
        // The cover is found by the paint path of the chapter the book was shelved at; the reader
        // then must show the page given, which can differ from that chapter.
        Shelf.press(Shelf.cover(Shelf.fragment(shelf), PATH.getPaintPath(book, String.valueOf(chapter))), 50);
        reader = (ActivityCartoon) Launcher.run(shelf, 5000, ActivityCartoon.class);
        list = ComicReaderTest.find(reader.getWindow().getDecorView(), CartoonListView.class);
        pager = ComicReaderTest.find(reader.getWindow().getDecorView(), CartoonViewPager.class);
        await(page);
    }

    /** The page shown (the list's first, or the pager's), as chapter:page. */
    private String shown() {
        // In the page mode the pager's current item is used, otherwise the list's first visible
        // position; either index is looked up in the list's adapter.
        int at = pager.getVisibility() == View.VISIBLE ? pager.getCurrentItem() : list.getFirstVisiblePosition();
        CartoonPaintHead.PageInfo page = (CartoonPaintHead.PageInfo) list.getAdapter().getItem(at);
        // Placeholder items have no chapter, so they give "" and never match a chapter:page.
        return page == null || page.chapter == null ? "" : page.chapter.mChapID + ":" + page.pageId;
    }

    /** Runs the app until the reader shows the page (or about 5 s pass), then checks it does. */
    private void await(String page) throws Exception {
        // Polls for up to about 5 s, then asserts, so a timeout fails with the expected and actual
        // pages.
        for (int i = 0; i < 100 && !page.equals(shown()); i++) {
            Launcher.run(reader, 50, null);
        }
        assertEquals(page, shown());
    }

    /** The view of the page (chapter:page, or the placeholder "start" or "end") in the list or the pager, whichever shows. */
    private CartoonPageView page(String page) {
        ViewGroup shows = shows();
        for (int i = 0; i < shows.getChildCount(); i++) {
            // Each page view carries its PageInfo under the tag_key tag; a child without it is
            // skipped.
            CartoonPaintHead.PageInfo info = (CartoonPaintHead.PageInfo) shows.getChildAt(i).getTag(R.id.tag_key);
            // A page with a chapter matches as chapter:page; without a chapter, pageId
            // Integer.MAX_VALUE names the "end" placeholder and any other value names "start".
            if (info != null && page.equals(info.chapter != null ? info.chapter.mChapID + ":" + info.pageId
                    : info.pageId == Integer.MAX_VALUE ? "end" : "start")) {
                return (CartoonPageView) shows.getChildAt(i);
            }
        }
        // Returns null when the page is not laid out among the visible view's children; callers
        // poll or check for null.
        return null;
    }

    /** The list or the pager, whichever shows. */
    private ViewGroup shows() {
        return pager.getVisibility() == View.VISIBLE ? pager : list;
    }
}
