package com.torbedor.iReader.ui.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.Shelf;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.xincao.likan.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPicture;

/** J31: a long press on the page selects its text; the selection menu underlines it (stored, and listed in the reader's notes) and copies it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WindowReadHighlightTest.EmptyPicture.class)
public class WindowReadHighlightTest {

    /** The host's Picture makes a bitmap of the recorded size, which can't be the 0 x 0 that the highlighter records to clear its picture. */
    @Implements(Picture.class)
    public static class EmptyPicture extends ShadowPicture {
        @Implementation
        @Override
        protected Canvas beginRecording(int width, int height) {
            return super.beginRecording(Math.max(width, 1), Math.max(height, 1));
        }
    }

    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void longPressSelectsAndTheMenuUnderlinesAndCopies() throws Exception {
        File txt = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tale.txt");
        Shelf.put(txt, "Once upon a time\nthere was a reader who kept notes.\n".getBytes("UTF-8"), null);
        SPHelperTemp.getInstance().setBoolean("guideNew12", true); // the reader's first-open guide seen before
        Launcher.grantManifestPermissions();
        Activity shelf = Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        Shelf.press(Shelf.cover(Shelf.fragment((ActivityBookShelf) shelf), txt.getPath()), 50);
        Intent open = shadowOf(shelf).getNextStartedActivityForResult().intent;
        Activity_BookBrowser_TXT reader = Robolectric.buildActivity(Activity_BookBrowser_TXT.class, open).setup().get();
        BookBrowserFragment fragment = reader.bookFragment;
        for (int i = 0; i < 50 && (fragment.layoutCore == null || !fragment.layoutCore.isBookOpened()); i++, Thread.sleep(20)) {
            Shelf.idle(100);
        }

        press(reader, 1000); // selects; the menu shows on the finger's lift
        Shelf.tap(reader.findViewById(R.id.tex_read_highlight_line_clear));
        List<BookHighLight> marks = DBAdapter.getInstance().queryHighLightsList(fragment.book.getBookItem().mID);
        assertEquals(1, marks.size());
        assertEquals("Once upon a time", marks.get(0).summary);
        assertNull(reader.findViewById(R.id.tex_read_highlight_line_clear));

        press(reader, 1000);
        Shelf.tap(reader.findViewById(R.id.tex_read_highlight_copy));
        ClipboardManager clip = (ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Once upon a time", clip.getText().toString());

        // the reader's menu (a tap in the page's middle), its contents, the notes tab
        press(reader, 50);
        Shelf.tap(withText(reader, "Contents"));
        Shelf.tap(withText(reader, "Notes"));
        assertTrue(withText(reader, "Once upon a time").isShown());
    }

    /** A finger on the page's middle, through the reader's window, held for holdMillis, then lifted. */
    private static void press(Activity_BookBrowser_TXT reader, long holdMillis) {
        View page = reader.bookFragment.bookView;
        assertTrue(page.isShown() && page.getWidth() > 0 && page.getHeight() > 0);
        int[] at = new int[2];
        page.getLocationInWindow(at);
        float x = at[0] + page.getWidth() / 2f, y = at[1] + page.getHeight() / 2f;
        View window = reader.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        Shelf.idle(holdMillis);
        window.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Shelf.idle(1000);
    }

    private static View withText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View view = found.isEmpty() ? null : found.get(0);
        while (view != null && !view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent(); // the view that takes the tap
        }
        return view;
    }
}
