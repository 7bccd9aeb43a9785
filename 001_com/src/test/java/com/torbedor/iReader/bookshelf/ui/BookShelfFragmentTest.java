package com.torbedor.iReader.bookshelf.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** J9: a book on the shelf shows as a cover, and a tap on it opens it in the text reader. */
@RunWith(RobolectricTestRunner.class)
public class BookShelfFragmentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static BookImageView cover(View view, String path) {
        if (view instanceof BookImageView && !((BookImageView) view).isFolder) {
            BookImageView image = (BookImageView) view;
            if (image.getBookItem(0) != null && path.equals(image.getBookItem(0).uuid)) return image;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                BookImageView found = cover(((ViewGroup) view).getChildAt(i), path);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void tapOnACoverOpensTheBook() throws Exception {
        File file = tmp.newFile("三体.txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write("第一章".getBytes("UTF-8"));
        out.close();
        BookItem book = new BookItem(file.getPath());
        book.mType = 1;
        DBAdapter.getInstance().insertBook(book);

        ActivityBookShelf activity = Robolectric.buildActivity(ActivityBookShelf.class).setup().get();
        BookShelfFragment shelf = ShelfAddMenuTest.shelf(activity);
        BookImageView image = null;
        for (int i = 0; i < 100 && image == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            image = cover(shelf.getView(), file.getPath());
            if (image == null) Thread.sleep(50);
        }
        assertNotNull(image);
        assertEquals("三体", image.getBookItem(0).bookName);
        View cell = (View) image.getParent();
        View grid = (View) cell.getParent();
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(next);
        assertEquals(Activity_BookBrowser_TXT.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(file.getPath(), next.intent.getStringExtra("FilePath"));
    }
}
