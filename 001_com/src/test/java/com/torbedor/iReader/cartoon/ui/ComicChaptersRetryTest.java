package com.torbedor.iReader.cartoon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.Shelf;
import com.torbedor.iReader.cartoon.CartoonUtils;
import com.torbedor.iReader.read.Book.BookItem;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.xincao.likan.R;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * The comic's chapter list that fails to load shows its "tap to retry" inside the
 * screen (the bare View before it no longer takes the page's height), and a finger on it asks again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ComicChaptersRetryTest {

    @Rule
    public StandInServer server = new StandInServer(); // no chapter list: the server answers 404

    @Test
    public void retryOfAFailedChapterListIsOnTheScreenAndAsksAgain() throws Exception {
        // A comic shelved already (by an earlier test in this JVM) keeps its place and its file's path: put it first again.
        BookItem comic = CartoonUtils.saveBookItem("7301", 2, 1, "海上", 0, false, null);
        DBAdapter.getInstance().pushBookToFirstOrder(comic.mID);
        Launcher.grantManifestPermissions();
        ActivityBookShelf shelf = (ActivityBookShelf) Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        Shelf.press(Shelf.cover(Shelf.fragment(shelf), comic.mFile), 50);
        ActivityCartoon reader = (ActivityCartoon) Launcher.run(shelf, 5000, ActivityCartoon.class);
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        Shelf.idle(500);
        ArrayList<View> found = new ArrayList<>();
        reader.getWindowControl().getMenuWindows().findViewsWithText(found, reader.getString(R.string.cartoon_menu_cata_text), View.FIND_VIEWS_WITH_TEXT);
        View contents = found.get(0);
        while (!contents.isClickable()) contents = (View) contents.getParent();
        contents.performClick();
        ActivityCartoonChapters chapters = (ActivityCartoonChapters) Launcher.run(reader, 5000, ActivityCartoonChapters.class);

        View retry = chapters.findViewById(R.id.loading_anim_txt);
        // the reader's own (silent) request for the list may come after the list's: both are counted before the tap
        for (int i = 0; i < 100 && (!retry.isShown() || server.requests("/api/cartoon_chaplist_update").size() < 2); i++) Launcher.run(chapters, 100, null);
        int asked = server.requests("/api/cartoon_chaplist_update").size();
        View window = chapters.getWindow().getDecorView();
        int[] at = new int[2];
        retry.getLocationInWindow(at);
        assertTrue(retry.isShown() && retry.getHeight() > 0 && at[1] + retry.getHeight() <= window.getHeight());

        float x = at[0] + retry.getWidth() / 2f, y = at[1] + retry.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        for (int i = 0; i < 100 && server.requests("/api/cartoon_chaplist_update").size() == asked; i++) Launcher.run(chapters, 100, null);
        assertEquals(asked + 1, server.requests("/api/cartoon_chaplist_update").size());
        // the list and the reader leave with the test: the reader's session stops its work here
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(chapters);
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(reader);
    }
}
