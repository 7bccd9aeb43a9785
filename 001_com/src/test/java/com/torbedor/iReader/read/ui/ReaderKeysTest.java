/*
 * Opens books from the shelf and sends keys through the window's decor view. It checks that Back
 * closes the full-screen picture viewer but not the reader, and that the volume keys turn pages
 * only while the volume-key setting is on. The picture test swaps in the Pictures shadow for the
 * engine class core: every tap posts messages to the engine's event handler, the gallery lists two
 * pictures, and picture bytes come from the EPUB zip the test writes. key is shared by both tests:
 * a down, an up, then 100 ms of idling.
 */
package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIGalleryImageInfo;
import com.torbedor.iReader.JNI.ui.JNIMessageInts;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.Shelf;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.ui.extension.view.PinchImageView;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.iReader.ui.activity.ReadBookFromShelfTest;
import com.vellelor.xincao.likan.R;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/** The reader's keys reach its page: Back in the picture viewer closes the viewer, the volume keys turn pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ReaderKeysTest {

    /**
     * The engine's pictures, which its stand-in doesn't lay out: a tap on the page is on the first picture of the
     * chapter's gallery, the EPUB's pictures, read from the book as the engine reads them.
     */
    @Implements(core.class)
    public static class Pictures {
        /**
         * The engine instance this shadow belongs to; its private fields are read by reflection to
         * reach the reader's handler and the book's path.
         */
        @RealObject
        core engine;

        /**
         * Replaces the engine's tap handling: every tap is treated as landing on a picture,
         * whatever x and y are.
         */
        @Implementation
        protected boolean onSingleTap(int x, int y) {
            // The handler comes from the engine's mEventHandler field, so these messages reach the
            // reader as the engine's own would. Both go to one handler and are handled in the
            // order posted.
            Handler reader = ReflectionHelpers.getField(engine, "mEventHandler");
            reader.obtainMessage(90036, 60, 300, new JNIMessageInts(1020, 900)).sendToTarget(); // the picture's place
            reader.obtainMessage(90052, 0, 0).sendToTarget(); // the full-screen viewer, chapter 0, picture 0
            return true;
        }

        /**
         * The same gallery for any chapter: two pictures whose names match the two zip entries the
         * test writes, each with a title and a subtitle. Its size is the 2 in the viewer's count.
         */
        @Implementation
        protected JNIGalleryImageInfo getCurGalleryInfo(int chapter) {
            JNIGalleryImageInfo gallery = new JNIGalleryImageInfo();
            gallery.getGalleryImages().addAll(Arrays.asList("a.png", "b.png"));
            gallery.getGalleryMainTitles().addAll(Arrays.asList("Swallows", "Spring"));
            gallery.getGallerySubTitles().addAll(Arrays.asList("Two over the river", "The bank in green"));
            return gallery;
        }

        @Implementation
        protected InputStream createResStream(String path) throws Exception {
            // Opens the zip at the engine's mBookPath and copies the named entry fully into
            // memory, so the returned stream stays readable after try-with-resources closes the
            // zip. getEntry returns null for an unknown name, which ends in a NullPointerException
            // here.
            try (ZipFile book = new ZipFile((String) ReflectionHelpers.getField(engine, "mBookPath"))) {
                byte[] bytes = new byte[(int) book.getEntry(path).getSize()];
                new DataInputStream(book.getInputStream(book.getEntry(path))).readFully(bytes);
                return new ByteArrayInputStream(bytes);
            }
        }
    }

    /**
     * A JUnit rule, so it is set up before each test and torn down after it.
     */
    @Rule
    public StandInServer server = new StandInServer();

    @Test
    @Config(shadows = Pictures.class)
    public void backInThePictureViewerClosesTheViewerAndLeavesTheReaderOpen() throws Exception {
        File epub = new File(RuntimeEnvironment.getApplication().getFilesDir(), "swallows.epub");
        // The EPUB holds only two PNG entries, each a blank 400 by 240 bitmap, named as in the
        // shadow's gallery list.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(epub))) {
            for (String name : new String[]{"a.png", "b.png"}) {
                out.putNextEntry(new ZipEntry(name));
                Bitmap.createBitmap(400, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        BookItem item = new BookItem(epub.getPath());
        item.mType = 5;
        DBAdapter.getInstance().insertBook(item);
        SPHelperTemp.getInstance().setBoolean("guideNew12", true); // the reader's first-open guide seen before
        Launcher.grantManifestPermissions();
        ActivityBookShelf shelf = (ActivityBookShelf) Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        Shelf.press(Shelf.cover(Shelf.fragment(shelf), epub.getPath()), 50);
        Activity_BookBrowser_TXT reader = (Activity_BookBrowser_TXT) Launcher.run(shelf, 5000, Activity_BookBrowser_TXT.class);
        // Waits until the book is open before the page view is measured.
        ReadBookFromShelfTest.opened(reader);

        View page = reader.bookFragment.bookView;
        // The tap lands 500 px right of and 600 px below the page's top-left corner in window
        // coordinates. It is sent as a down and an up 50 ms apart through the decor view; the
        // shadowed onSingleTap ignores the position.
        int[] at = new int[2];
        page.getLocationInWindow(at);
        View window = reader.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 500, at[1] + 600, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + 500, at[1] + 600, 0));
        // the viewer opens; its title and "1 / 2" show over the picture, on the screen
        for (int i = 0; i < 20 && (reader.findViewById(R.id.gallery_bottom_ll) == null || !reader.findViewById(R.id.gallery_bottom_ll).isShown()); i++) {
            // At most 20 rounds of 200 ms, about 4 s, until the bottom bar exists and shows.
            Shelf.idle(200);
        }
        // The picture view is found in the window by id 0 and must be a PinchImageView.
        assertTrue(window.findViewById(0) instanceof PinchImageView);
        for (int id : new int[]{R.id.gallery_bottom_title, R.id.gallery_bottom_index, R.id.gallery_bottom_count}) {
            View caption = reader.findViewById(id);
            caption.getLocationInWindow(at);
            // Each caption must show, have a height, and end at or above the window's bottom edge,
            // so none is pushed off screen.
            assertTrue(caption.isShown() && caption.getHeight() > 0 && at[1] + caption.getHeight() <= window.getHeight());
        }

        key(reader, KeyEvent.KEYCODE_BACK);
        // After Back, the viewer's pager must leave the hierarchy; polled at most 20 times, 100 ms
        // each.
        for (int i = 0; i < 20 && reader.findViewById(R.id.gallery_viewpager) != null; i++) {
            Shelf.idle(100);
        }
        assertNull(reader.findViewById(R.id.gallery_viewpager));
        // The viewer took Back, so the reader stays open.
        assertFalse(reader.isFinishing());
    }

    @Test
    public void volumeKeysTurnPagesWhereTheReadingSettingSaysSo() throws Exception {
        File txt = new File(RuntimeEnvironment.getApplication().getFilesDir(), "story.txt");
        // Three 2048-byte blocks of one letter, long enough for more than one page, so the index
        // can move both ways.
        byte[] text = new byte[3 * 2048];
        Arrays.fill(text, (byte) 'a');
        try (FileOutputStream out = new FileOutputStream(txt)) {
            out.write(text);
        }
        SPHelperTemp.getInstance().setBoolean("guideNew12", true);
        Activity_BookBrowser_TXT reader = ReadBookFromShelfTest.openFromShelf(txt);
        BookBrowserFragment fragment = reader.bookFragment;
        // With volume keys on, from the first page (index 0), two downs and one up give 0 + 2 - 1
        // = 1.
        fragment.configChanger.enableVolumeKey(true);
        key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        key(reader, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(1, fragment.layoutCore.getPageIndexCur());

        fragment.configChanger.enableVolumeKey(false);
        // With the setting off, a volume down must leave the index at 1. The setting is restored
        // before the assertion, so a failure still leaves it on.
        key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        fragment.configChanger.enableVolumeKey(true); // the setting outlives the test in this JVM
        assertEquals(1, fragment.layoutCore.getPageIndexCur());
    }

    /** A key pressed and let go, as the system hands it to the screen's window. */
    private static void key(Activity_BookBrowser_TXT reader, int code) {
        // Keys go to the decor view, the window's root, as the system delivers them; idling
        // afterwards lets posted work run.
        View window = reader.getWindow().getDecorView();
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        Shelf.idle(100);
    }
}
