/*
 * Drives the handwritten-notebook reader in two ways: by starting ActivityBookBrowserNotebook
 * directly with a file-path extra, or through the launcher, the agreement and the shelf, as a user
 * would. writeNotebook puts an index file listing two page files on disk, and both ways open it.
 * pages polls the RecyclerView until its adapter has items, and every test waits through it before
 * touching a page. The night test changes the shared ConfigMgr, so it turns night mode off in a
 * finally block.
 */
package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.Shelf;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.window.WindowControl;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.iReader.ui.activity.ReadBookFromShelfTest;
import com.vellelor.xincao.likan.R;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A handwritten notebook opens, as the shelf opens it, and shows its pages; its menu, Menu key and night mode. */
@RunWith(RobolectricTestRunner.class)
public class NotebookReaderTest {

    @Test
    public void notebookOpensOnItsPages() throws Exception {
        File note = writeNotebook();

        // The index file's path is passed, not its folder; the page files are found beside it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityBookBrowserNotebook.class)
                .putExtra(ActivityBookBrowserNotebook.EXTRA_FILE_PATH, note.getPath());
        ActivityBookBrowserNotebook reader = Robolectric.buildActivity(ActivityBookBrowserNotebook.class, intent).setup().get();
        RecyclerView pages = pages(reader);
        assertFalse(reader.isFinishing());
        // Two items, one for each entry in the index's page array written by writeNotebook.
        assertEquals(2, pages.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, pages.getVisibility());
    }

    /**
     * From the start, a notebook opened by a finger on its cover; a finger on its page's middle opens its menu, the Menu key closes and opens it.
     * A press of the Menu key held 150 ms (its down closes an open menu) closes it, and it stays closed.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aTapInTheMiddleOpensTheMenu() throws Exception {
        ActivityBookBrowserNotebook reader = openFromShelf();
        View page = pages(reader).getChildAt(0);
        WindowControl windows = reader.getCoverFragmentManager().getTopFragment().getWindowControl();
        ReadBookFromShelfTest.touch(reader, page);
        assertTrue(windows.hasShowMenu());
        // Each Menu press flips the menu, open to closed and closed to open, so the state is
        // checked after every press.
        menuKey(reader);
        assertFalse(windows.hasShowMenu());
        menuKey(reader);
        assertTrue(windows.hasShowMenu());
        // Back with the menu open closes the menu alone
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Gives the reader up to 500 ms to settle, as menuKey does, before the state is read.
        Launcher.run(reader, 500, null);
        assertFalse(windows.hasShowMenu());
        // The reader not finishing shows that the menu took Back and the activity did not.
        assertFalse(reader.isFinishing());
    }

    /** The menu's Night darkens the notebook's page, drawn as it shows. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void nightDarkensThePage() throws Exception {
        ActivityBookBrowserNotebook reader = openFromShelf();
        View progress = pages(reader).getChildAt(0).findViewById(R.id.progress);
        // Polls for at most 5 s of wall time while the progress view still shows. Each round
        // advances the main looper 50 ms so posted results land, then sleeps 20 ms so the
        // background work can run.
        for (long end = System.currentTimeMillis() + 5000; progress.isShown() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            // the page's picture is made on the pool; its progress goes when it shows
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Measured only after the progress view has gone, so the day value reflects the drawn
        // page.
        int day = brightness(reader);
        ReadBookFromShelfTest.touch(reader, pages(reader).getChildAt(0));
        // Clears the last click time so the tap on Night is not dropped as a quick repeat of the
        // tap that just opened the menu.
        Util.resetLastClickTime();
        ArrayList<View> night = new ArrayList<>();
        // Found by its visible text; get(0) fails when the open menu shows no view with that text.
        reader.getWindow().getDecorView().findViewsWithText(night, "Night", View.FIND_VIEWS_WITH_TEXT);
        try {
            ReadBookFromShelfTest.touch(reader, night.get(0));
            assertTrue(ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
            // Night must cut the mean to less than half: a day value of 240 needs a night value
            // below 120. The message prints both values.
            assertTrue(day + " by day, " + brightness(reader) + " by night", brightness(reader) < day / 2);
        } finally {
            // Night mode lives in the shared general config, so it is switched off even when an
            // assertion fails, leaving later tests in this JVM in day mode.
            new ConfigChanger().enableNightMode(false, false);
        }
    }

    /** From the start: the launcher, the agreement, the shelf, and a finger on the notebook's cover. */
    private static ActivityBookBrowserNotebook openFromShelf() throws Exception {
        // The record is inserted before the launcher starts, so the shelf lists the notebook when
        // it loads.
        BookItem book = new BookItem(writeNotebook().getPath());
        book.mType = 29;
        DBAdapter.getInstance().insertBook(book);
        Launcher.grantManifestPermissions();
        // Runs the launcher for up to 20 s until the shelf activity appears, passing the
        // agreement's text for the step on the way.
        ActivityBookShelf shelf = (ActivityBookShelf) Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        // The cover is looked up by the same file path the record was stored with.
        Shelf.press(Shelf.cover(Shelf.fragment(shelf), book.mFile), 50);
        return (ActivityBookBrowserNotebook) Launcher.run(shelf, 5000, ActivityBookBrowserNotebook.class);
    }

    /** The mean of red, green and blue in the middle of the notebook's page view, drawn into a bitmap. */
    private static int brightness(ActivityBookBrowserNotebook reader) {
        // Draws the root view into an ARGB bitmap and samples its single centre pixel, (540, 960)
        // for a 1080 by 1920 view. White averages (255+255+255)/3 = 255 and black 0. createBitmap
        // throws on a zero width or height, so the view must already be laid out.
        View root = reader.findViewById(R.id.notebook_root_view);
        Bitmap drawn = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(drawn));
        int colour = drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2);
        return (Color.red(colour) + Color.green(colour) + Color.blue(colour)) / 3;
    }

    /**
     * A down, 150 ms of main-looper time, then an up, as a real held press. The menu changes on
     * the down, so the up must leave it as it is.
     */
    private static void menuKey(ActivityBookBrowserNotebook reader) throws Exception {
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        Launcher.run(reader, 500, null);
    }

    /**
     * Returns once the adapter exists and has items, or after 15 s of wall time in any case. The
     * caller's assertions then report an empty list instead of hanging.
     */
    private static RecyclerView pages(ActivityBookBrowserNotebook reader) throws Exception {
        RecyclerView pages = reader.findViewById(R.id.notebook_content);
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end
                && (pages.getAdapter() == null || pages.getAdapter().getItemCount() == 0); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return pages;
    }

    private static File writeNotebook() throws Exception {
        // Calling this again in one test overwrites the same three files.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "note");
        dir.mkdirs();
        // Each page file holds only a width and a height, 300 by 400.
        write(new File(dir, "p1.json"), "{\"wid\":300,\"hei\":400}");
        write(new File(dir, "p2.json"), "{\"wid\":300,\"hei\":400}");
        File note = new File(dir, "note.hwn");
        // The index names its two pages by bare file name, which is why they are written in the
        // same folder.
        write(note, "{\"version\":1,\"id\":\"n1\",\"author\":\"me\",\"creTime\":1,\"lmTime\":1,"
                + "\"creator\":\"pen\",\"page\":[\"p1.json\",\"p2.json\"]}");
        return note;
    }

    private static void write(File file, String text) throws Exception {
        // try-with-resources closes the writer, flushing the text, before the reader opens the
        // file.
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
    }
}
