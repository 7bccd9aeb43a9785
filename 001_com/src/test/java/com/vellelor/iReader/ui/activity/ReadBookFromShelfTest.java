/*
 * Drives the bookshelf and the TXT reader under Robolectric. Books are plain byte files, imported
 * with BookshelfImporter and opened in one of two ways: by a synthetic tap on the shelf's first
 * cover, or by building the reader straight from an intent. The tests then inspect the reader
 * through the fragment's LayoutCore. The app also works off the main looper, so the helpers poll
 * in real time, idling the main looper between short sleeps. The menu tests advance the looper
 * clock so delayed UI steps run. State kept in static fields and in the shared ConfigMgr instance
 * is reset by the tests that read it.
 */
package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.bookshelf.ui.ViewGridBookShelf;
import com.torbedor.iReader.fileDownload.UI.ActivityAllFont;
import com.torbedor.iReader.knowledge.ui.ActivityKnowledge;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.View.box.Line_SeekBar;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.iReader.service.ScreenFilterService;
import com.torbedor.iReader.setting.ui.ActivitySettingProtectEyes;
import com.torbedor.iReader.tools.Util;
import com.vellelor.xincao.likan.R;

import app.browser.BookshelfImporter;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * A TXT book imported to the shelf opens from a tap on its cover, pages
 * turn, a bookmark lists the page, and back on the shelf the book shows where it was left; the
 * reader's menu jumps by its seek bar and by a bookmark in its contents, opens the fonts screen and
 * turns eye protection on and off; its knowledge pill opens the knowledge page.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadBookFromShelfTest {

    /** From the shelf to the reader and back, with a page turned and a bookmark made. */
    @Test
    public void readATxtBookFromTheShelf() throws Exception {
        // writeBook gives 5 × 2048 bytes, one letter per 2048-byte block ('a' to 'e'), so the
        // first letters of a page show which block it starts in.
        File txt = writeBook();
        assertTrue(new BookshelfImporter().importBook(new FileItem(txt), true, false));
        Launcher.grantManifestPermissions();
        // Runs from the launch screen to ActivityBookShelf within 20000 ms, passing the
        // agreement's button text for the first-run consent step.
        Activity shelf = Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        ViewGridBookShelf grid = find(shelf.getWindow().getDecorView(), ViewGridBookShelf.class);
        // The imported book's uuid is its file path, the same value the reader is later expected
        // to get as its FilePath extra.
        assertEquals(txt.getPath(), shelfBook(grid).uuid);
        // Empties the queue of activities the shelf started for result while launching, so the
        // next entry read after the tap is the reader's.
        while (shadowOf(shelf).getNextStartedActivityForResult() != null) {
        }

        // The cover's bounds are valid because shelfBook has just measured and laid out the grid
        // at 480×800, and the tap goes to its centre in grid coordinates.
        View cover = grid.getChildAt(0);
        tap(grid, cover.getLeft() + cover.getWidth() / 2f, cover.getTop() + cover.getHeight() / 2f);
        Instrumentation host = ShadowInstrumentation.getInstrumentation();
        // Pauses the shelf as a reader on top of it would; the resume after the result is
        // delivered is when the shelf is expected to show the new position.
        host.callActivityOnPause(shelf);
        Activity_BookBrowser_TXT reader = (Activity_BookBrowser_TXT) Launcher.run(shelf, 5000, Activity_BookBrowser_TXT.class);
        ShadowActivity.IntentForResult open = shadowOf(shelf).getNextStartedActivityForResult();
        assertEquals(txt.getPath(), open.intent.getStringExtra("FilePath"));
        BookBrowserFragment fragment = opened(reader);
        LayoutCore core = fragment.layoutCore;
        // A fresh open is at "0:0"; the 10240-byte file splits into five 2048-byte pages, and page
        // one is the 'a' block.
        assertEquals("0:0", core.getPosition());
        assertEquals(5, core.getBookPageCount());
        assertTrue(core.getPageContent().startsWith("aaaa"));

        // One page forward moves the offset to 2048, the start of the 'b' block; at page index 1
        // of 5 the expected percent is 0.25.
        fragment.book.nextPage(0, 0);
        assertEquals("0:2048", core.getPosition());
        assertEquals(1, core.getPageIndexCur());
        assertEquals(0.25f, core.getPositionPercent(), 0.001f);
        assertTrue(core.getPageContent().startsWith("bbbb"));
        // The bookmark is made on the current page, so its stored position (field mPositon) is
        // that page's "0:2048".
        assertTrue(fragment.book.addBookmarkAt(null, 0, 0));
        assertEquals(1, fragment.book.getBookmarks().size());
        assertEquals("0:2048", fragment.book.getBookmarks().get(0).mPositon);

        // Back asks the server for the leaving page; offline that fails and the reader closes.
        reader.onBackPressed();
        // Back's work is not all on the main looper, so this polls in real time: every 20 ms the
        // looper is idled, for at most 5 s or until the reader finishes.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && !reader.isFinishing(); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(reader.isFinishing());
        // Robolectric does not route a finished activity's result back by itself, so the reader's
        // result code and intent are delivered to the shelf against the intent that opened it.
        shadowOf(shelf).receiveResult(open.intent, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        host.callActivityOnResume(shelf);
        // The shelf's update may land after resume, so the book is read again from a freshly laid
        // out grid on every pass until its sortKey holds the reading position.
        BookItem2 book = shelfBook(grid);
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && !"0:2048".equals(book.sortKey); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            book = shelfBook(grid);
        }
        // The shelf keeps the position in sortKey and the percent, as text, in thumbUrl; both must
        // match the page the reader was left on.
        assertEquals("0:2048", book.sortKey);
        assertEquals(0.25f, Float.parseFloat(book.thumbUrl), 0.001f);
    }

    /** A GBK book's page ends on a whole character, where a two-byte one crosses the page's 2,048 bytes. */
    @Test
    public void aGbkPageEndsOnAWholeCharacter() throws Exception {
        // 2047 one-byte 'a's are followed by 600 "中文" pairs in GBK, two bytes per character. The
        // first '中' therefore takes bytes 2047 and 2048 and straddles the 2048-byte page.
        File txt = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gbk.txt");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 2047; i++) {
            text.append('a');
        }
        for (int i = 0; i < 600; i++) {
            text.append("中文");
        }
        try (FileOutputStream out = new FileOutputStream(txt)) {
            out.write(text.toString().getBytes("GBK"));
        }
        BookBrowserFragment fragment = opened(openFromShelf(txt));
        LayoutCore core = fragment.layoutCore;
        // The page ends after that whole '中', 2049 bytes, rather than cutting the character at
        // byte 2048.
        assertTrue(core.getPageContent().endsWith("a中"));

        fragment.book.nextPage(0, 0);
        // The next page then starts at byte 2049 with '文', so no half character is lost or
        // repeated.
        assertTrue(core.getPageContent().startsWith("文中文"));
    }

    /** Back leaves the book, and the closed reader goes through pause, stop and destroy with no error. */
    @Test
    public void leavingTheBookEndsTheReader() throws Exception {
        assertTrue(new BookshelfImporter().importBook(new FileItem(writeBook()), true, false));
        Launcher.grantManifestPermissions();
        Activity shelf = Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        ViewGridBookShelf grid = find(shelf.getWindow().getDecorView(), ViewGridBookShelf.class);
        View cover = grid.getChildAt(0);
        tap(grid, cover.getLeft() + cover.getWidth() / 2f, cover.getTop() + cover.getHeight() / 2f);
        Activity_BookBrowser_TXT reader = (Activity_BookBrowser_TXT) Launcher.run(shelf, 5000, Activity_BookBrowser_TXT.class);
        // The reader must have its book open before Back is tested, or the close path under test
        // would not be the one that leaves a book.
        assertTrue(opened(reader).layoutCore.isBookOpened());

        reader.onBackPressed();
        // Same real-time poll as in the first test: at most 5 s, idling every 20 ms, until the
        // reader finishes.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && !reader.isFinishing(); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(reader.isFinishing());
        Instrumentation host = ShadowInstrumentation.getInstrumentation();
        // Robolectric does not tear down a finishing activity by itself, so pause, stop and
        // destroy are driven by hand; any exception they throw fails the test.
        host.callActivityOnPause(reader);
        host.callActivityOnStop(reader);
        host.callActivityOnDestroy(reader);
        // Runs whatever the teardown posted to the main looper before destruction is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reader.isDestroyed());
    }

    /**
     * The reader's menu opens; its seek bar moves the reader by percent, and the reader stays
     * open there (offline too) while the looper runs; its reset goes back to where the menu opened.
     */
    @Test
    public void seekBarJumpsAndResets() throws Exception {
        // The reader is built straight from an intent here, skipping the shelf.
        Activity_BookBrowser_TXT reader = openReader();
        BookBrowserFragment fragment = opened(reader);
        openMenu(fragment);

        SeekBar bar = find(find(reader.getWindow().getDecorView(), Line_SeekBar.class), SeekBar.class);
        // The listener is called directly instead of dragging: half of max as a user change, then
        // stop tracking. Half the bar is expected to land on "0:4096", the start of the 'c' block.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, bar.getMax() / 2, true);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // The jump may start requests that fail offline; the reader must still be open after 2 s
        // of looper and thread time.
        staysOpen(reader);
        assertEquals("0:4096", fragment.layoutCore.getPosition());
        // The reset control is found by its "Reset" tag and takes the reader back to "0:0", the
        // position when the menu opened.
        reader.getWindow().getDecorView().findViewWithTag("Reset").performClick();
        assertEquals("0:0", fragment.layoutCore.getPosition());
    }

    /**
     * The menu's settings open the fonts screen, and its result reaches the reader, which applies the config.
     * A phone's screen height, so that the settings panel shows its fonts button.
     */
    @Test
    @Config(qualifiers = "h740dp")
    public void fontsScreenFromTheMenu() throws Exception {
        Activity_BookBrowser_TXT reader = openReader();
        BookBrowserFragment fragment = opened(reader);
        // The flag is static, so it is cleared first; otherwise an earlier test could satisfy the
        // later assertion.
        BookBrowserFragment.sConfigChanged = false;
        openMenu(fragment);
        click(reader, "Settings");
        View font = reader.findViewById(R.id.goto_font_textview);
        // A dispatched touch only reaches a view that shows with a size, so that is checked before
        // tapping its centre in window coordinates.
        assertTrue(font.isShown() && font.getWidth() > 0 && font.getHeight() > 0);
        int[] at = new int[2];
        font.getLocationInWindow(at);
        tap(reader.getWindow().getDecorView(), at[0] + font.getWidth() / 2f, at[1] + font.getHeight() / 2f);
        // Advances the looper clock 500 ms so click handling posted with a delay runs before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        ShadowActivity.IntentForResult fonts = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(ActivityAllFont.class.getName(), fonts.intent.getComponent().getClassName());
        // The reader starts the fonts screen for result with request code 18, and the result is
        // fed back against that same intent.
        assertEquals(18, fonts.requestCode);
        // RESULT_OK with no data must be enough for the reader to set sConfigChanged while staying
        // open.
        shadowOf(reader).receiveResult(fonts.intent, Activity.RESULT_OK, null);
        assertTrue(BookBrowserFragment.sConfigChanged);
        assertFalse(reader.isFinishing());
    }

    /** The menu's brightness panel turns eye protection on and off, and with it the screen filter. */
    @Test
    public void eyeProtectionFromTheMenu() throws Exception {
        // The read config is shared, so eye protection is forced off first; the first click below
        // is then known to turn it on.
        ConfigMgr.getInstance().getReadConfig().changeProtectEyes(false);
        Activity_BookBrowser_TXT reader = openReader();
        openMenu(opened(reader));
        click(reader, "Brightness");
        Application app = RuntimeEnvironment.getApplication();
        // Clears services started while the reader opened, so the next started service is the one
        // the click starts.
        shadowOf(app).clearStartedServices();

        click(reader, "Eye protection");
        assertTrue(ConfigMgr.getInstance().getReadConfig().mProtectEyes);
        assertEquals(ScreenFilterService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The second click turns protection off and must stop the same ScreenFilterService it
        // started.
        click(reader, "Eye protection");
        assertFalse(ConfigMgr.getInstance().getReadConfig().mProtectEyes);
        assertEquals(ScreenFilterService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /** A long press on the Settings panel's eye-protection item opens its settings, and eye protection stays off. */
    @Test
    public void aLongPressOnEyeProtectionOpensItsSettingsOnly() throws Exception {
        // Starts from protection off, so a stray toggle would show as mProtectEyes turning true.
        ConfigMgr.getInstance().getReadConfig().changeProtectEyes(false);
        Activity_BookBrowser_TXT reader = openReader();
        openMenu(opened(reader));
        click(reader, "Settings");
        View eye = reader.findViewById(R.id.eyes_protect_ll);
        assertTrue(eye.isShown() && eye.getWidth() > 0 && eye.getHeight() > 0);
        int[] at = new int[2];
        eye.getLocationInWindow(at);
        final float x = at[0] + eye.getWidth() / 2f, y = at[1] + eye.getHeight() / 2f;
        Application app = RuntimeEnvironment.getApplication();
        // Drains activities started while the reader and its panel opened, so the one read after
        // the press is the press's own.
        while (shadowOf(app).getNextStartedActivity() != null) { // the screens started before
        }
        Util.resetLastClickTime();
        final View root = reader.getWindow().getDecorView();
        // The press starts at the current uptime, and the release is scheduled at long-press
        // timeout plus 50 ms, so the long press fires while the finger is still down.
        final long t = SystemClock.uptimeMillis(), up = t + ViewConfiguration.getLongPressTimeout() + 50;
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // the finger lifts 50 ms after the long press, while the panel slides away
        new Handler(Looper.getMainLooper()).postAtTime(() -> root.dispatchTouchEvent(
                MotionEvent.obtain(t, up, MotionEvent.ACTION_UP, x, y, 0)), up);
        // Advancing 1500 ms runs the long-press callback, then the posted release, then the
        // panel's slide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(ActivitySettingProtectEyes.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(ConfigMgr.getInstance().getReadConfig().mProtectEyes); // on, by the tap on release, before the fix
    }

    /** The menu's contents list a bookmark made on a page, and a tap on it goes back there. */
    @Test
    public void bookmarkInContentsJumpsBack() throws Exception {
        Activity_BookBrowser_TXT reader = openReader();
        BookBrowserFragment fragment = opened(reader);
        // Two pages forward is "0:4096", the 'c' block; the bookmark is made there, then one page
        // back so the jump has somewhere to go.
        fragment.book.nextPage(0, 0);
        fragment.book.nextPage(0, 0);
        assertTrue(fragment.book.addBookmarkAt(null, 0, 0));
        fragment.book.prevPage(0, 0);
        openMenu(fragment);
        click(reader, "Contents");
        click(reader, "Bookmarks");
        // The bookmark row shows its percent, page index 2 of 5 as "50.00%", and an excerpt of the
        // page's opening 'c's.
        View row = withText(reader, "50.00%");
        assertTrue(withText(reader, "cccccccccc").isShown());
        // performItemClick needs the list's direct child and its position, so the loop climbs from
        // the text view to the row whose parent is the ListView.
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView marks = (ListView) row.getParent();
        marks.performItemClick(row, marks.getPositionForView(row), 0);
        staysOpen(reader);
        // The tap must bring the reader back to the bookmarked "0:4096" without closing it.
        assertEquals("0:4096", fragment.layoutCore.getPosition());
    }

    /**
     * Back from a knowledge page that has a place to return to, the reader shows its knowledge
     * pill over the page; a tap on it opens the knowledge page again, and the pill goes.
     */
    @Test
    public void knowledgePillOpensTheKnowledgePage() throws Exception {
        Activity_BookBrowser_TXT reader = openReader();
        opened(reader);
        View pill = reader.findViewById(R.id.float_knowledge);
        // The pill must be hidden on a plain open, so its later showing comes from the result
        // below.
        assertFalse(pill.isShown());
        // Feeds the reader an activity result with codes 12289 and 12290 and an empty intent, the
        // return from a knowledge page that the pill appears after.
        shadowOf(reader).callOnActivityResult(12289, 12290, new Intent());
        // The pill is not shown synchronously; 600 ms of looper time lets it appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(pill.isShown());

        int[] at = new int[2];
        pill.getLocationInWindow(at);
        // The tap lands at the pill's vertical centre, half its height in from its left edge.
        tap(reader.getWindow().getDecorView(), at[0] + pill.getHeight() / 2f, at[1] + pill.getHeight() / 2f);
        Intent knowledge = shadowOf(reader).getNextStartedActivity();
        assertEquals(ActivityKnowledge.class.getName(), knowledge.getComponent().getClassName());
        // The knowledge page is asked to recover its place through the boolean extra, and the pill
        // is gone once it is tapped.
        assertTrue(knowledge.getBooleanExtra("intent_key_knowledge_is_recover", false));
        assertFalse(pill.isShown());
    }

    /** The book imported to the shelf and opened from a tap on its cover; returns the reader with the book open. */
    public static Activity_BookBrowser_TXT openFromShelf(File txt) throws Exception {
        // Same shelf path as the first test, but it returns only once opened reports the book
        // open.
        assertTrue(new BookshelfImporter().importBook(new FileItem(txt), true, false));
        Launcher.grantManifestPermissions();
        Activity shelf = Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        ViewGridBookShelf grid = find(shelf.getWindow().getDecorView(), ViewGridBookShelf.class);
        assertEquals(txt.getPath(), shelfBook(grid).uuid);
        while (shadowOf(shelf).getNextStartedActivityForResult() != null) {
        }
        View cover = grid.getChildAt(0);
        tap(grid, cover.getLeft() + cover.getWidth() / 2f, cover.getTop() + cover.getHeight() / 2f);
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(shelf);
        Activity_BookBrowser_TXT reader = (Activity_BookBrowser_TXT) Launcher.run(shelf, 5000, Activity_BookBrowser_TXT.class);
        opened(reader);
        return reader;
    }

    /** A finger on the view's centre, through the activity's window; the view must show with a size. */
    public static void touch(Activity activity, View view) {
        // A dispatched touch only reaches a view that shows with a size, so that is asserted
        // first; the centre is then computed in window coordinates for the decor view.
        assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        tap(activity.getWindow().getDecorView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Runs the looper and the app's threads a while: a jump leaves the reader open. */
    private static void staysOpen(Activity reader) throws Exception {
        // Loops until 2 s pass or the reader finishes, whichever comes first, and then requires
        // that it did not finish.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end && !reader.isFinishing(); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(reader.isFinishing());
    }

    /**
     * Matches views whose text contains the string. The first hit in traversal order is returned,
     * and with no hit get(0) throws IndexOutOfBoundsException.
     */
    private static View withText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private static void click(Activity activity, String text) {
        View view = withText(activity, text);
        // The matched text often sits in a non-clickable child, so the loop climbs to the first
        // clickable ancestor and clicks that.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Gives delayed click work, such as panel animations, 500 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The menu opens on a tap on the page's centre, or on the first open, on a tap on the guide. */
    public static void openMenu(BookBrowserFragment fragment) {
        // On the reader's first open a guide popup can cover the page; then a tap on the guide
        // opens the menu, otherwise the menu is shown directly.
        PopupWindow guide = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (guide != null && guide.isShowing()) {
            tap(guide.getContentView().getRootView(), 10, 10);
        } else {
            fragment.showReadMenu();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Every menu test depends on this check that the menu really opened.
        assertTrue(fragment.getWindowControl().hasShowMenu());
    }

    /** The reader started as the shelf starts it, with the book's path. */
    private static Activity_BookBrowser_TXT openReader() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_BookBrowser_TXT.class);
        // setup() takes the reader through create, start and resume, then makes it visible, with
        // the same FilePath extra the shelf sends.
        return Robolectric.buildActivity(Activity_BookBrowser_TXT.class, intent.putExtra("FilePath", writeBook().getPath())).setup().get();
    }

    private static File writeBook() throws Exception {
        // Always the same file name, so each call overwrites the previous book.
        File txt = new File(RuntimeEnvironment.getApplication().getFilesDir(), "story.txt");
        byte[] text = new byte[5 * 2048];
        for (int i = 0; i < text.length; i++) {
            // Byte i is 'a' + i / 2048: bytes 0 to 2047 are 'a', 2048 to 4095 are 'b', and so on
            // up to 'e'.
            text[i] = (byte) ('a' + i / 2048);
        }
        try (FileOutputStream out = new FileOutputStream(txt)) {
            out.write(text);
        }
        return txt;
    }

    /** Waits for the reader's fragment to open its book. */
    public static BookBrowserFragment opened(Activity_BookBrowser_TXT reader) throws Exception {
        BookBrowserFragment fragment = reader.bookFragment;
        // Waits up to 5 s, idling every 20 ms, until layoutCore exists and reports the book open;
        // it returns the fragment even on timeout and leaves the check to callers.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && (fragment.layoutCore == null || !fragment.layoutCore.isBookOpened()); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle runs work posted right after the book opened.
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    /** The book of the shelf's first cover, as the grid shows it. */
    private static BookItem2 shelfBook(ViewGridBookShelf grid) {
        // The grid's children are only laid out after this fixed 480×800 measure and layout, so
        // the first cover and its book item can be read.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        return find(grid.getChildAt(0), BookImageView.class).getBookItem(0);
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // DOWN and UP at the same point, 50 ms apart in event time, make a tap rather than a long
        // press.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling afterwards runs click handlers the view posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search of the view tree: the first view of the type wins, and null means none
     * was found.
     */
    private static <T> T find(View view, Class<T> type) {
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
