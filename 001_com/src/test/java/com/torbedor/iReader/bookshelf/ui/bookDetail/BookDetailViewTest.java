package com.torbedor.iReader.bookshelf.ui.bookDetail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.bookshelf.ui.BookShelfCache;
import com.torbedor.iReader.local.ui.ActivityLocalImage;
import com.torbedor.iReader.read.Book.BookItem;
import com.vellelor.xincao.likan.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J13: the details of the selected shelf books page in shelf order, starting on the book chosen last. */
@RunWith(RobolectricTestRunner.class)
public class BookDetailViewTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BookItem2 select(String name, int bytes, long rank) throws Exception {
        File file = tmp.newFile(name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[bytes]);
        out.close();
        BookItem book = new BookItem(file.getPath());
        book.mType = 1;
        book.mAuthor = "刘慈欣";
        BookItem2 item = new BookItem2();
        item.fileSize = DBAdapter.getInstance().insertBook(book);
        item.uuid = file.getPath();
        item.rankScore = rank;
        BookShelfCache.getInstance().addBook(item);
        return item;
    }

    private static BookDetailFrameLayout shown(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            BookDetailFrameLayout p = (BookDetailFrameLayout) pager.getChildAt(i);
            if (p.getLeft() == pager.getScrollX()) return p;
        }
        return null;
    }

    @Test
    public void pagesStartOnTheLastChosenBook() throws Exception {
        select("三体.txt", 1536, 2);
        select("球状闪电.txt", 10, 1);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BookDetailView detail = new BookDetailView(activity);
        activity.setContentView(detail.getRootView());
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = (ViewPager) detail.getRootView().findViewById(R.id.book_detail_view_pager);
        BookDetailFrameLayout page = shown(pager);
        assertEquals("球状闪电", page.nameView.getText().toString());
        assertEquals("Author: 刘慈欣", ((TextView) page.findViewById(R.id.bookdetaild_author)).getText().toString());
        assertEquals("Format: TXT", ((TextView) page.findViewById(R.id.bookdetaild_type)).getText().toString());
        pager.setCurrentItem(pager.getCurrentItem() + 1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("三体", shown(pager).nameView.getText().toString());
        assertEquals("Size: 1.50KB", ((TextView) shown(pager).findViewById(R.id.bookdetaild_filelength)).getText().toString());

        // "change cover" offers the gallery for the book on screen
        detail.getRootView().findViewById(R.id.change_cover).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityLocalImage.class.getName(), next.getComponent().getClassName());
        assertEquals(new File(tmp.getRoot(), "三体.txt").getPath(), next.getStringExtra("BookPath"));
    }
}
