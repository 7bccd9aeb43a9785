/*
 * Drives an HTML reader on a CHM book as a finger would, at 360 x 640 dp and xxhdpi, which gives a
 * 1080 x 1920 px screen. Each test starts with open(), which writes a two-chapter CHM and imports
 * it. open() then launches the app to the shelf and presses the cover until the reader's web view
 * has loaded a page. menu() opens the reader menu with the menu key, and shown() finds visible
 * text in the reader's window. clear() counts near-transparent pixels, so the drawing tests, run
 * with native graphics, can check what is painted.
 */
package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.Shelf;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.setting.ui.ActivitySettingProtectEyes;
import com.torbedor.iReader.tools.Util;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.iReader.ui.activity.ReadBookFromShelfTest;
import com.vellelor.xincao.likan.R;

import app.browser.BookshelfImporter;
import chm.ChmFileTest;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * At a phone's size and by finger, a CHM book imported to the shelf opens from its
 * cover; its page takes the screen, the menu key opens the menu, and a finger on its contents
 * lists the book's chapters.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ChmReaderByFingerTest {

    @Test
    public void contentsOpenAndListTheChapters() throws Exception {
        Activity_BookBrowser_HTML reader = open();
        View page = reader.findViewById(R.id.bookview);

        // the page takes the screen below the status bar (the host's WebView has no provider to place
        // its frame, which stays 0 x 0: its measure is what the layout gives it)
        View screen = reader.getWindow().getDecorView();
        // The width must match the whole window, and the height must be the parent's height less
        // its top padding.
        assertEquals(screen.getWidth(), page.getMeasuredWidth());
        assertEquals(((View) page.getParent()).getHeight() - ((View) page.getParent()).getPaddingTop(), page.getMeasuredHeight());
        // Guards against a page laid out much too short: more than half the window's height is
        // required.
        assertTrue(page.getMeasuredHeight() > screen.getHeight() / 2);

        menu(reader);
        // The contents entry opens the panel, and 500 ms lets it show before its rows are read.
        ReadBookFromShelfTest.touch(reader, shown(reader, reader.getString(R.string.dialog_menu_read_mark_chm)));
        Launcher.run(reader, 500, null);
        for (String chapter : new String[] {"第一章", "第二章"}) {
            View row = shown(reader, chapter);
            int[] at = new int[2];
            row.getLocationInWindow(at);
            // Each chapter row must have a height and lie wholly inside the window from top to
            // bottom.
            assertTrue(row.getHeight() > 0 && at[1] >= 0 && at[1] + row.getHeight() <= screen.getHeight());
        }
    }

    /** A bookmark added from the menu's More, then a long press on it in the contents' Bookmarks tab opens its menu. */
    @Test
    public void aLongPressOnABookmarkOpensItsMenu() throws Exception {
        Activity_BookBrowser_HTML reader = open();
        menu(reader);
        // More, then its bookmark item, adds a bookmark. The contents panel is then opened and
        // switched to its Bookmarks tab.
        ReadBookFromShelfTest.touch(reader, reader.findViewById(R.id.read_more));
        ReadBookFromShelfTest.touch(reader, shown(reader, reader.getString(R.string.menu_more_read_mark)));
        ReadBookFromShelfTest.touch(reader, shown(reader, reader.getString(R.string.dialog_menu_read_mark_chm)));
        ReadBookFromShelfTest.touch(reader, shown(reader, reader.getString(R.string.read_mark)));
        View row = reader.findViewById(R.id.item_content_id); // the bookmark's row
        // at starts at x −1 so the loop runs at least once. The loop ends when the row reaches a
        // non-negative x, or after 100 rounds of 20 ms.
        int[] at = {-1, 0};
        for (int i = 0; i < 100 && at[0] < 0; i++) { // the frames that scroll the pager to Bookmarks
            ((View) reader.findViewById(R.id.chapViewPager)).computeScroll();
            Launcher.run(reader, 20, null);
            row.getLocationInWindow(at);
        }
        // The press lands on the row's centre, and the 1000 ms of idle time between down and up is
        // what makes it long.
        float x = at[0] + row.getWidth() / 2f, y = at[1] + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        row.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        Shelf.idle(1000);
        row.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Shelf.idle(300);
        // The long press must leave a showing dialog that offers delete.
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu != null && menu.isShowing());
        ArrayList<View> delete = new ArrayList<>();
        menu.getWindow().getDecorView().findViewsWithText(delete, reader.getString(R.string.mark_delete), View.FIND_VIEWS_WITH_TEXT);
        assertFalse(delete.isEmpty());
    }

    /** The Contents panel draws its colour under all its parts: none of its pixels is clear over the page. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void contentsPanelHasNoClearPixels() throws Exception {
        Activity_BookBrowser_HTML reader = open();
        menu(reader);
        ReadBookFromShelfTest.touch(reader, shown(reader, reader.getString(R.string.dialog_menu_read_mark_chm)));
        Launcher.run(reader, 500, null);
        shown(reader, "第一章");
        // Drawing the parent of the chapter list counts the whole panel around the list, and any
        // pixel with alpha under 128 fails.
        assertEquals(0, clear((View) reader.findViewById(R.id.chap_list_group).getParent()));
    }

    /** The Contents rows and the book's name read on the panel (drawn contrast), by day and with night mode on. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void contentsRowsAndNameReadOnThePanel() throws Exception {
        Activity_BookBrowser_HTML reader = open();
        try {
            for (boolean night : new boolean[] {false, true}) {
                // Night mode is switched through the general config before the menu opens, so each
                // pass draws the panel under that mode.
                ConfigMgr.getInstance().getGeneralConfig().changeNight(night); // as the Me tab's Night row leaves it
                menu(reader);
                ReadBookFromShelfTest.touch(reader, shown(reader, reader.getString(R.string.dialog_menu_read_mark_chm)));
                Launcher.run(reader, 500, null);
                for (TextView words : new TextView[] {(TextView) shown(reader, "第一章"), (TextView) shown(reader, "第二章"),
                        reader.findViewById(R.id.chap_list_title)}) {
                    // ReaderMenuWordsTest computes the contrast of the drawn words on their
                    // background, and each must exceed 3.
                    double contrast = ReaderMenuWordsTest.contrast(words);
                    assertTrue((night ? "night: " : "day: ") + words.getText() + " " + contrast, contrast > 3);
                }
                // Back closes the panel, so the next pass opens the menu afresh.
                reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // the panel closes
                reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                Launcher.run(reader, 500, null);
            }
        } finally {
            // Night mode is turned off whatever happens, so later tests start by day.
            ConfigMgr.getInstance().getGeneralConfig().changeNight(false);
        }
    }

    /** With auto brightness (the default) the page takes the system's brightness, 102 of 255, not full. */
    @Test
    public void autoBrightnessFollowsTheSystemSetting() throws Exception {
        // The system brightness is set before the reader opens, and the window value expected is
        // 102 / 255 = 0.4.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102);
        Activity_BookBrowser_HTML reader = open();
        assertEquals(0.4f, reader.getWindow().getAttributes().screenBrightness, 0.01f);
    }

    /** A long press on the menu's eye-protection button opens its settings, and eye protection stays off. */
    @Test
    public void aLongPressOnEyeProtectionOpensItsSettingsOnly() throws Exception {
        // Eye protection starts off, so a tap that turned it on would show in the last assert.
        ConfigMgr.getInstance().getReadConfig().changeProtectEyes(false);
        Activity_BookBrowser_HTML reader = open();
        menu(reader);
        ArrayList<View> found = new ArrayList<>();
        // The button is found by its content description, which names its off state.
        reader.getWindow().getDecorView().findViewsWithText(found, "eye_protect/off", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        View eye = found.get(0);
        assertTrue(eye.isShown() && eye.getWidth() > 0);
        int[] at = new int[2];
        eye.getLocationInWindow(at);
        final float x = at[0] + eye.getWidth() / 2f, y = at[1] + eye.getHeight() / 2f;
        // Drains the intents of earlier screens, so the next one read is the one the long press
        // starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { // the screens started before
        }
        Util.resetLastClickTime(); // no earlier click holds the tap back
        final View root = eye.getRootView();
        // up falls a long-press timeout plus 50 ms after the down, so the press counts as long
        // before the finger lifts.
        final long t = SystemClock.uptimeMillis(), up = t + ViewConfiguration.getLongPressTimeout() + 50;
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // the finger lifts 50 ms after the long press, while the menu slides away
        new Handler(Looper.getMainLooper()).postAtTime(() -> root.dispatchTouchEvent(
                MotionEvent.obtain(t, up, MotionEvent.ACTION_UP, x, y, 0)), up);
        // 1500 ms of idle time runs the long press, the posted up event and the start of the
        // settings screen.
        Shelf.idle(1500);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivitySettingProtectEyes.class.getName(), started.getComponent().getClassName());
        assertFalse(ConfigMgr.getInstance().getReadConfig().mProtectEyes); // on, by the tap on release, before the fix
    }

    /** The view's pixels, drawn alone, with alpha under 128. */
    public static int clear(View view) {
        // The view must already be laid out, because a width or height of 0 makes createBitmap
        // throw.
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        int[] pixels = new int[view.getWidth() * view.getHeight()];
        drawn.getPixels(pixels, 0, view.getWidth(), 0, 0, view.getWidth(), view.getHeight());
        int clear = 0;
        // Alpha under 128 counts as clear: a pixel with alpha 0x7F counts, one with 0x80 does not.
        for (int pixel : pixels) clear += Color.alpha(pixel) < 128 ? 1 : 0;
        return clear;
    }

    /** From the start to the shelf, a CHM book of two chapters opened by a finger on its cover, its first page loaded. */
    private static Activity_BookBrowser_HTML open() throws Exception {
        // The CHM contents hold two entries, 第一章 pointing to a.htm and 第二章 to b.htm, which are the
        // chapter names the tests look for.
        String hhc = "<UL><LI><OBJECT><param name=\"Name\" value=\"第一章\"><param name=\"Local\" value=\"a.htm\"></OBJECT>"
                + "<LI><OBJECT><param name=\"Name\" value=\"第二章\"><param name=\"Local\" value=\"b.htm\"></OBJECT></UL>";
        // The contents are encoded in GBK, and 2052 is passed with them to writeChm.
        File book = ChmFileTest.writeChm(new File(RuntimeEnvironment.getApplication().getFilesDir(), "book.chm"), hhc.getBytes("GBK"), 2052);
        // The import must succeed, or the cover pressed below would not be on the shelf.
        assertTrue(new BookshelfImporter().importBook(new FileItem(book), true, false));
        Launcher.grantManifestPermissions();
        ActivityBookShelf shelf = (ActivityBookShelf) Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        Shelf.press(Shelf.cover(Shelf.fragment(shelf), book.getPath()), 50);
        Activity_BookBrowser_HTML reader = (Activity_BookBrowser_HTML) Launcher.run(shelf, 5000, Activity_BookBrowser_HTML.class);
        View page = reader.findViewById(R.id.bookview);
        // Waits up to 100 rounds of 50 ms, 5 s in all, for the web view's shadow to record a
        // loaded URL; the assert after it fails if none came.
        for (int i = 0; i < 100 && shadowOf((BookView_Web) page).getLastLoadedUrl() == null; i++) {
            Launcher.run(reader, 50, null); // the book opens on its own thread, then its first page loads
        }
        assertNotNull(shadowOf((BookView_Web) page).getLastLoadedUrl());
        return reader;
    }

    private static void menu(Activity_BookBrowser_HTML reader) throws Exception {
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        // 300 ms lets the menu show before a test touches it.
        Launcher.run(reader, 300, null);
    }

    /** The shown view with the text (the newest one where several have it). */
    private static View shown(Activity_BookBrowser_HTML reader, String text) {
        ArrayList<View> found = new ArrayList<>();
        reader.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Every match is walked and the last visible one is kept. Matches that are not shown are
        // passed over, and if none is shown the assert fails with the text as its message.
        View view = null;
        for (View each : found) {
            view = each.isShown() ? each : view;
        }
        assertNotNull(text, view);
        return view;
    }
}
