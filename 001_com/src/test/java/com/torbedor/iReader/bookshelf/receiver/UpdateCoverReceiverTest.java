/*
 * Puts a book on the shelf, writes two PNG files into PATH.getCoverDir, then walks the UI: edit
 * mode, the details dialog, then "change cover". That starts ActivityLocalImage with the book's
 * path. The gallery is built from the captured intent, its list is polled until both images show,
 * and the picked file's row is applied. The test then reads the book's cover path back through
 * DBAdapter. It also compares the dialog's first pager page before and after, since a different
 * view object means the details were bound again.
 */
package com.torbedor.iReader.bookshelf.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.Shelf;
import com.torbedor.iReader.local.ui.ActivityLocalImage;
import com.vellelor.xincao.likan.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * A shelf book's details "change cover" opens the gallery on the covers folder; the image
 * applied there becomes the book's cover, and the picker's ACTION_UPDATE_COVER has the details
 * show it.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCoverReceiverTest {

    /**
     * Holds only the book file; the cover images go to PATH.getCoverDir instead.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a real 4×4 PNG that the gallery can decode. The name's extension is not checked, so
     * b.jpg also holds PNG data.
     */
    private static File image(File dir, String name) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void coverAppliedInTheGalleryIsTheBooksCover() throws Exception {
        // Storage is marked mounted before anything asks PATH for the cover folder or opens the
        // shelf.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's storage
        File book = tmp.newFile("三体.txt");
        Shelf.put(book, new byte[10], "刘慈欣");
        File covers = new File(PATH.getCoverDir());
        covers.mkdirs();
        image(covers, "a.png");
        // Two images force the row below to be chosen by its path rather than by being the only
        // row.
        File picked = image(covers, "b.jpg");

        ActivityBookShelf shelf = Robolectric.buildActivity(ActivityBookShelf.class).setup().get();
        // A 1000 ms press enters edit mode with this book selected.
        Shelf.press(Shelf.cover(Shelf.fragment(shelf), book.getPath()), 1000); // edit mode, the book chosen
        Shelf.tap(shelf.findViewById(R.id.tv_detail_layout));
        Dialog details = ShadowDialog.getLatestDialog();
        // Kept so it can be compared with the page shown after the cover is applied.
        View page = ((ViewGroup) details.findViewById(R.id.book_detail_view_pager)).getChildAt(0);
        Shelf.tap(details.findViewById(R.id.change_cover));
        Intent pick = shadowOf(shelf).getNextStartedActivity();
        assertEquals(ActivityLocalImage.class.getName(), pick.getComponent().getClassName());
        // The BookPath extra is how the gallery knows which book's cover to set.
        assertEquals(book.getPath(), pick.getStringExtra("BookPath"));

        ActivityLocalImage gallery = Robolectric.buildActivity(ActivityLocalImage.class, pick).setup().get();
        ListView list = (ListView) gallery.findViewById(R.id.file_browser_list_id);
        // The list fills later. This waits up to 50 rounds of 100 ms idle plus a 20 ms sleep,
        // until two rows are laid out.
        for (int i = 0; i < 50 && list.getChildCount() < 2; i++) {
            Shelf.idle(100);
            Thread.sleep(20);
        }
        assertEquals(2, list.getChildCount());
        View row = list.getChildAt(0);
        // Row order is not fixed, so the row whose FileItem path matches the picked file is used.
        // If the first row is not it, the second row is used.
        if (!((FileItem) row.getTag()).getFullPath().equals(picked.getPath())) row = list.getChildAt(1);
        Shelf.tap(row.findViewById(R.id.defualt_compoundButton)); // "Apply"

        assertEquals(picked.getPath(), DBAdapter.getInstance().queryBook(book.getPath()).mCoverPath);
        View shown = ((ViewGroup) details.findViewById(R.id.book_detail_view_pager)).getChildAt(0);
        // assertNotSame compares identity: a rebuilt page passes even if it looks the same, while
        // the same view object fails.
        assertNotSame(page, shown); // the page is bound anew
    }
}
