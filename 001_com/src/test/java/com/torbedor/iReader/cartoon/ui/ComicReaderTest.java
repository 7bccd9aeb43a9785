package com.torbedor.iReader.cartoon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.ViewGridBookShelf;
import com.torbedor.iReader.cartoon.CartoonHeadManager;
import com.torbedor.iReader.cartoon.CartoonUtils;
import com.torbedor.iReader.cartoon.download.CartoonHeadResult;
import com.torbedor.iReader.cartoon.view.CartoonListView;
import com.torbedor.iReader.cartoon.view.CartoonViewPager;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.ReaderMenuWordsTest;
import com.torbedor.iReader.sign.DigestLayoutTest;
import com.torbedor.iReader.ui.window.WindowCartoonPageStyle;
import com.torbedor.iReader.ui.window.WindowCartoonRead;
import com.torbedor.iReader.ui.window.WindowCartoonSetting;
import com.vellelor.iReader.ui.activity.Launcher;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * A comic on the shelf opens from a tap on its cover at the chapter it was left at;
 * a tap on the page's centre opens the reader's menu, whose items open the chapter list, the
 * settings (up-down or left-right reading) and the page style; the chapter list comes from the
 * server and a tap on a chapter opens it; the danmu of the shown pages are asked for and the menu
 * turns them off; its progress bar, dragged, moves the page. The chapter decoder is a stand-in that reads no chapter file's header (only a
 * downloaded head kept in the clear), so the head that it would give the head worker is handed on
 * as the worker hands it on (message 910012).
 */
@RunWith(RobolectricTestRunner.class)
public class ComicReaderTest {
    static final String LIST = "{\"attr\":{\"bookId\":\"7301\",\"bookName\":\"海上\",\"totalcp\":3,\"author\":\"甲\","
            + "\"cs\":\"1\",\"version\":1},\"freecp\":[1,2],\"chapters\":[{\"id\":1,\"chapterName\":\"第一话 出海\"},"
            + "{\"id\":2,\"chapterName\":\"第二话 风暴\"},{\"id\":3,\"chapterName\":\"第三话 靠岸\"}]}";

    @Rule
    public StandInServer server = new StandInServer();

    /** The reader opened from the shelf; its page loader's thread would outlive the test in this JVM. */
    private static ActivityCartoon opened;

    /** The night setting outlives the test in this JVM: day again. */
    @After
    public void dayAgain() {
        new ConfigChanger().enableNightMode(false, false);
    }

    /** The reader closes, as the user leaving it closes it: its session releases its loaders. */
    @After
    public void readerClosed() {
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(opened);
        ShadowInstrumentation.getInstrumentation().callActivityOnStop(opened);
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(opened);
    }

    /** From the shelf to the comic's chapter 2, its pages listed; the centre tap opens the menu. */
    @Test
    public void comicOpensFromTheShelfWithItsMenu() throws Exception {
        ActivityCartoon reader = openFromShelf();
        assertNotNull(server.awaitRequest("/api/chap_fee", 5000));
        assertEquals("2", server.requests("/api/chap_fee").get(0).param("cp"));
        CartoonListView list = showChapter(reader, 2);
        assertEquals(4, list.getAdapter().getCount()); // two pages between the neighbours' placeholders

        tapCentre(list);
        assertTrue(reader.getWindowControl().hasShowMenu());
        WindowCartoonRead menu = (WindowCartoonRead) reader.getWindowControl().getMenuWindows();

        // a finger drags the menu's progress bar from page 1 to its end: the reader shows page 2
        View bar = ((ViewGroup) menu.findViewById(R.id.read_jump_group_id)).getChildAt(1);
        assertTrue(bar.isShown() && bar.getWidth() > 0);
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, bar.getWidth() - 1, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, bar.getWidth() - 1, bar.getHeight() / 2f, 0));
        assertEquals(2, list.getFirstVisiblePosition()); // the placeholder, page 1, page 2
        assertEquals("2/2", ((android.widget.TextView) menu.findViewById(R.id.read_chap_currJump)).getText().toString());

        tapShown(menu.findViewWithTag(36)); // the head bar's page style
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        WindowCartoonPageStyle style = (WindowCartoonPageStyle) reader.getWindowControl().getWindow(900000001);
        tapShown(style.findViewById(R.id.cartoon_menu_page_h));
        CartoonViewPager pager = find(reader.getWindow().getDecorView(), CartoonViewPager.class);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(4, pager.getAdapter().getCount());
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(!reader.getWindowControl().hasShowWindow());

        layout(pager);
        tapCentre(pager); // a tap on the page's centre in page mode too
        menu = (WindowCartoonRead) reader.getWindowControl().getMenuWindows();
        click(menu, text(R.string.dialog_menu_read_setting));
        WindowCartoonSetting setting = (WindowCartoonSetting) reader.getWindowControl().getWindow(900000001);
        tapShown(setting.findViewWithTag(WindowCartoonSetting.TAG_LEFT));
        assertEquals(View.VISIBLE, list.getVisibility());
        tapShown(setting.findViewWithTag(WindowCartoonSetting.TAG_SETTING));
        assertEquals(ActivitySettingCartoon.class.getName(),
                shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
    }

    /** The page style panel marks the reading mode in use, up-down and then left-right. */
    @Test
    public void pageStylePanelMarksTheModeInUse() throws Exception {
        ActivityCartoon reader = openFromShelf();
        CartoonListView list = showChapter(reader, 2);
        tapCentre(list);
        WindowCartoonRead menu = (WindowCartoonRead) reader.getWindowControl().getMenuWindows();
        tapShown(menu.findViewWithTag(36)); // the head bar's page style
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        WindowCartoonPageStyle style = (WindowCartoonPageStyle) reader.getWindowControl().getWindow(900000001);
        TextView upDown = style.findViewById(R.id.cartoon_menu_page_v);
        TextView leftRight = style.findViewById(R.id.cartoon_menu_page_h);
        assertEquals(View.VISIBLE, list.getVisibility()); // up-down, in use
        assertEquals(Color.parseColor("#e8554d"), upDown.getCurrentTextColor()); // left-right marked, before the fix
        assertEquals(Color.parseColor("#999999"), leftRight.getCurrentTextColor());
        tapShown(leftRight);
        assertEquals(Color.parseColor("#e8554d"), leftRight.getCurrentTextColor());
        assertEquals(Color.parseColor("#999999"), upDown.getCurrentTextColor());
        tapShown(upDown); // up-down again, as the other cases start
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    /** The menu's contents open the chapter list, listed from the server; a chapter opens in the reader. */
    @Test
    public void contentsListChaptersAndOpenOne() throws Exception {
        server.answer("/api/cartoon_chaplist_update", LIST);
        ActivityCartoon reader = openFromShelf();
        CartoonListView list = showChapter(reader, 2);
        tapCentre(list);
        click(reader.getWindowControl().getMenuWindows(), text(R.string.cartoon_menu_cata_text));
        Intent contents = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (contents != null && !ActivityCartoonChapters.class.getName().equals(contents.getComponent().getClassName())) {
            contents = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals("7301", contents.getStringExtra("cartoonId"));
        assertEquals(2, contents.getIntExtra("readingChapterId", 0));

        ActivityCartoonChapters chapters = Robolectric.buildActivity(ActivityCartoonChapters.class, contents).setup().get();
        View row = null;
        for (long end = System.currentTimeMillis() + 5000; row == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            row = withText(chapters, "第三话 靠岸");
        }
        assertNotNull(row);
        assertNotNull(withText(chapters, "海上"));
        while (!(row.getParent() instanceof android.widget.ListView)) {
            row = (View) row.getParent();
        }
        android.widget.ListView rows = (android.widget.ListView) row.getParent();
        rows.performItemClick(row, rows.getPositionForView(row), 0);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityCartoon.class.getName(), open.getComponent().getClassName());
        assertEquals(3, open.getIntExtra("paintId", 0));
        assertTrue(chapters.isFinishing());
    }

    /** The shown pages ask for their chapter's danmu; the menu's danmu item turns them off and on. */
    @Test
    public void danmuOfTheShownPages() throws Exception {
        server.answer("/api/cartoon_danmu_count", "{\"code\":0,\"body\":{\"chapter_counts\":{\"2\":{\"1\":1}}}}");
        // (an empty list: shown danmu keep animating on the main looper, which the test idles)
        server.answer("/api/cartoon_danmu", "{\"code\":0,\"body\":{\"data\":[]}}");
        ActivityCartoon reader = openFromShelf();
        CartoonListView list = showChapter(reader, 2);
        StandInServer.Request count = server.awaitRequest("/api/cartoon_danmu_count", 5000);
        assertNotNull(count);
        assertEquals("7301", count.param("bookId"));
        assertEquals("2", count.param("startChapterId"));
        StandInServer.Request page = server.awaitRequest("/api/cartoon_danmu", 5000);
        assertNotNull(page);
        assertEquals("2", page.param("chapterId"));

        tapCentre(list);
        WindowCartoonRead menu = (WindowCartoonRead) reader.getWindowControl().getMenuWindows();
        click(menu, text(R.string.close_danmu));
        assertTrue(!com.torbedor.iReader.read.Config.ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened());
        click(menu, text(R.string.open_danmu));
        assertTrue(com.torbedor.iReader.read.Config.ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened());
    }

    /** The menu's Settings panel, drawn by day and at night: its words read on its bar; up-down paging, in use, is brighter than the other. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void settingsPanelsWordsReadAndTellTheModeInUse() throws Exception {
        ActivityCartoon reader = openFromShelf();
        CartoonListView list = showChapter(reader, 2);
        View window = reader.getWindow().getDecorView();
        for (String night : new String[] {null, text(R.string.menu_setting_read_mode_night)}) {
            tapCentre(list); // the menu
            if (night != null) DigestLayoutTest.touch(withText(window, night));
            assertEquals(night != null, ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
            DigestLayoutTest.touch(withText(window, text(R.string.dialog_menu_read_setting)));
            View setting = reader.getWindowControl().getWindow(900000001);
            double upDown = ReaderMenuWordsTest.contrast((TextView) setting.findViewWithTag(WindowCartoonSetting.TAG_LEFT));
            double leftRight = ReaderMenuWordsTest.contrast((TextView) setting.findViewWithTag(WindowCartoonSetting.TAG_RIGHT));
            assertTrue(ReaderMenuWordsTest.contrast((TextView) withText(setting, text(R.string.menu_pdf_more_menu_setting_more_tv))) > 4.5);
            assertTrue(leftRight > 4.5 && upDown > leftRight + 1); // 1.34 each, dark on the dark bar, before the fix
            DigestLayoutTest.touch(window); // the panel closes
        }
    }

    /** The comic, left at chapter 2, first on the shelf; a tap on its cover opens the reader. */
    private static ActivityCartoon openFromShelf() throws Exception {
        // A comic shelved already (by an earlier test in this JVM) is kept where it stands: put it first again.
        DBAdapter.getInstance().pushBookToFirstOrder(CartoonUtils.saveBookItem("7301", 2, 1, "海上", 0, false, null).mID);
        Launcher.grantManifestPermissions();
        Activity shelf = Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        ViewGridBookShelf grid = find(shelf.getWindow().getDecorView(), ViewGridBookShelf.class);
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        while (shadowOf(shelf).getNextStartedActivityForResult() != null) {
        }
        View cover = grid.getChildAt(0);
        tap(grid, cover.getLeft() + cover.getWidth() / 2f, cover.getTop() + cover.getHeight() / 2f);
        ActivityCartoon reader = (ActivityCartoon) Launcher.run(shelf, 5000, ActivityCartoon.class);
        assertEquals("7301", reader.getIntent().getStringExtra("cartoonId"));
        return opened = reader;
    }

    /** The chapter's head, as the decoder reads it from the chapter file, reaches the reader. */
    private static CartoonListView showChapter(ActivityCartoon reader, int chapter) {
        String json = "{\"bookID\":\"7301\",\"bookName\":\"海上\",\"chapID\":" + chapter + ",\"chapName\":\"第二话 风暴\","
                + "\"pageList\":[{\"index\":1,\"type\":\"p1\",\"url\":\"u1\",\"width\":0,\"height\":600,\"size\":480},"
                + "{\"index\":2,\"type\":\"p2\",\"url\":\"u2\",\"width\":0,\"height\":600,\"size\":480}]}";
        CartoonHeadManager.HeadTask task = new CartoonHeadManager.HeadTask("7301", chapter, 1, "", 11, "");
        APP.sendMessage(910012, new CartoonHeadResult(11, task, CartoonUtils.parseCartoonHead(json)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        CartoonListView list = find(reader.getWindow().getDecorView(), CartoonListView.class);
        layout(list);
        return list;
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /** A tap in the middle of the page: the tap detector's centre area. */
    private static void tapCentre(View view) {
        tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A control as the screen lays it out (a frame passes first): shown, with a size, then tapped. */
    private static void tapShown(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        view.performClick();
    }

    private static void click(View root, String text) {
        View view = withText(root, text);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static View withText(Activity activity, String text) {
        return withText(activity.getWindow().getDecorView(), text);
    }

    static View withText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
