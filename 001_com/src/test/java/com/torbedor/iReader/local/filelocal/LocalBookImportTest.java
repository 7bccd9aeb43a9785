package com.torbedor.iReader.local.filelocal;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.local.fileindex.FileIndexListView;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.vellelor.xincao.likan.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J21: the shelf's "+" then 本机 lists the phone's books; a checked one goes on the shelf. */
@RunWith(RobolectricTestRunner.class)
public class LocalBookImportTest {

    private static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    public static View row(ListView list, String name) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.text);
            if (text != null && text.getText().toString().contains(name)) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void checkedBookGoesOnTheShelf() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File book = new File(Environment.getExternalStorageDirectory(), "Download/三体.txt");
        book.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(book)) {
            for (int i = 0; i < 1000; i++) out.write("第一章 科学边界\n".getBytes(StandardCharsets.UTF_8)); // the scan skips texts under 10K
        }
        ActivityBookShelf activity = Robolectric.buildActivity(ActivityBookShelf.class).setup().get();
        idle(500);
        MainTabFragment tabs = (MainTabFragment) activity.getCoverFragmentManager().getTopFragment();
        BookShelfFragment shelf = null;
        for (android.support.v4.app.Fragment f : tabs.getChildFragmentManager().getFragments()) {
            if (f instanceof BookShelfFragment) shelf = (BookShelfFragment) f;
        }
        shelf.onMenuOpened();
        Util.resetLastClickTime();
        ShadowDialog.getLatestDialog().findViewById(R.id.bookshelf_menu_local).performClick();
        idle(1500);

        LocalBookFragment local = (LocalBookFragment) activity.getCoverFragmentManager().getTopFragment();
        ViewGroup pager = local.getView().findViewById(R.id.local_book_pager);
        ListView scanned = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof FileIndexListView) scanned = (ListView) pager.getChildAt(i);
        }
        View row = row(scanned, "三体");
        assertNotNull(row);
        assertNull(DBAdapter.getInstance().queryBook(book.getPath()));
        row.findViewById(R.id.selectBox).performClick();
        local.getView().findViewById(R.id.local_book_action).performClick();
        idle(1000);
        assertNotNull(DBAdapter.getInstance().queryBook(book.getPath()));
    }
}
