/*
 * Opens a two-line TXT book from the shelf through the launcher and drives the reader with finger
 * events sent to its window. A long press selects text and brings up the selection menu, whose
 * underline, copy, colour and note entries are then tapped. Each result is checked where it lands:
 * the highlight table, the clipboard, shared preferences and the Notes tab of the reader's
 * contents. A short press on the page's middle opens the reader's own menu instead, which is the
 * route to that tab.
 */
package com.torbedor.iReader.ui.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.Shelf;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.iReader.tools.Util;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.iReader.ui.activity.ReadBookFromShelfTest;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPicture;

/** A long press on the page selects its text; the selection menu underlines it (stored, and listed in the reader's notes) and copies it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WindowReadHighlightTest.EmptyPicture.class)
public class WindowReadHighlightTest {

    /** The host's Picture makes a bitmap of the recorded size, which can't be the 0 x 0 that the highlighter records to clear its picture. */
    @Implements(Picture.class)
    public static class EmptyPicture extends ShadowPicture {
        @Implementation
        @Override
        protected Canvas beginRecording(int width, int height) {
            // Each size is raised to at least 1, so 0 x 0 becomes 1 x 1 and any larger size passes
            // through unchanged.
            return super.beginRecording(Math.max(width, 1), Math.max(height, 1));
        }
    }

    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void longPressSelectsAndTheMenuUnderlinesAndCopies() throws Exception {
        Activity_BookBrowser_TXT reader = open();
        BookBrowserFragment fragment = reader.bookFragment;

        press(reader, 1000); // selects; the menu shows on the finger's lift
        // After the underline the menu closes; the entry's view being gone below shows that.
        Shelf.tap(reader.findViewById(R.id.tex_read_highlight_line_clear));
        // Highlights are queried by the open book's mID.
        List<BookHighLight> marks = DBAdapter.getInstance().queryHighLightsList(fragment.book.getBookItem().mID);
        assertEquals(1, marks.size());
        // summary holds the selected text, the book's first line.
        assertEquals("Once upon a time", marks.get(0).summary);
        assertNull(reader.findViewById(R.id.tex_read_highlight_line_clear));

        // A second long press selects the text again, since the first menu has closed.
        press(reader, 1000);
        Shelf.tap(reader.findViewById(R.id.tex_read_highlight_copy));
        ClipboardManager clip = (ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Once upon a time", clip.getText().toString());

        // the reader's menu (a tap in the page's middle), its contents, the notes tab
        press(reader, 50);
        Shelf.tap(withText(reader, "Contents"));
        Shelf.tap(withText(reader, "Notes"));
        // isShown on the clickable row requires the note to be visible in the Notes tab, not
        // merely present in the tree.
        assertTrue(withText(reader, "Once upon a time").isShown());
    }

    /** A finger on the green swatch of an underline's colour row stores green. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aFingerOnTheGreenSwatchStoresGreen() throws Exception {
        Activity_BookBrowser_TXT reader = open();
        press(reader, 1000);
        Shelf.tap(reader.findViewById(R.id.tex_read_highlight_line_clear));
        press(reader, 1000); // the underlined line again: its menu offers the colours
        // The colour row is opened first, then the green swatch inside it is touched.
        ReadBookFromShelfTest.touch(reader, reader.findViewById(R.id.highlight_color_selector));
        Util.resetLastClickTime(); // the menu's quick-click guard: a person's second tap comes later
        ReadBookFromShelfTest.touch(reader, reader.findViewById(R.id.tex_read_highlight_green));
        assertEquals(-11093194, SPHelper.getInstance().getInt("HighlightColor", 0)); // the colour that the underline takes
    }

    /** An idea written on a selection and submitted by finger is listed in the reader's Notes tab, a row as wide as the list. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void anIdeaSubmittedIsListedInTheNotesTab() throws Exception {
        Activity_BookBrowser_TXT reader = open();
        press(reader, 1000);
        ReadBookFromShelfTest.touch(reader, reader.findViewById(R.id.tex_read_highlight_note));
        // The note editor is the newest dialog.
        Dialog idea = ShadowDialog.getLatestDialog();
        ((TextView) idea.findViewById(R.id.share_edit_note)).setText("Swallows come back");
        // Idles 500 ms after setting the text so the layout settles before the submit button is
        // located.
        Shelf.idle(500);
        View submit = idea.findViewById(R.id.zyeditor_tv_submit_fullscreen);
        View window = idea.getWindow().getDecorView();
        int[] at = new int[2];
        submit.getLocationInWindow(at);
        // Submit must be shown, laid out and entirely inside the dialog's window; otherwise the
        // touches below would miss it.
        assertTrue(submit.isShown() && submit.getHeight() > 0 && at[1] + submit.getHeight() <= window.getHeight());
        long t = SystemClock.uptimeMillis();
        // Down and up 50 ms apart at submit's centre, dispatched through the dialog's window.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + submit.getWidth() / 2f, at[1] + submit.getHeight() / 2f, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + submit.getWidth() / 2f, at[1] + submit.getHeight() / 2f, 0));
        Shelf.idle(1000);
        // The editor closes once the note is submitted.
        assertFalse(idea.isShowing());

        press(reader, 50);
        Shelf.tap(withText(reader, "Contents"));
        Shelf.tap(withText(reader, "Notes"));
        View row = withText(reader, "Swallows come back");
        // Climbs from the matched text to the RecyclerView's direct child, which is the row
        // itself.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        // The row must be exactly as wide as its list.
        assertEquals(((View) row.getParent()).getWidth(), row.getWidth());
    }

    /** A TXT book on the shelf, opened from a press on its cover. */
    private static Activity_BookBrowser_TXT open() throws Exception {
        File txt = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tale.txt");
        // Two lines of UTF-8 text; the first line is the text the long presses in these tests
        // select.
        Shelf.put(txt, "Once upon a time\nthere was a reader who kept notes.\n".getBytes("UTF-8"), null);
        SPHelperTemp.getInstance().setBoolean("guideNew12", true); // the reader's first-open guide seen before
        Launcher.grantManifestPermissions();
        Activity shelf = Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        // A 50 ms press on the book's cover makes the shelf start the reader for a result; that
        // intent is then used to build the reader directly.
        Shelf.press(Shelf.cover(Shelf.fragment((ActivityBookShelf) shelf), txt.getPath()), 50);
        Intent open = shadowOf(shelf).getNextStartedActivityForResult().intent;
        Activity_BookBrowser_TXT reader = Robolectric.buildActivity(Activity_BookBrowser_TXT.class, open).setup().get();
        BookBrowserFragment fragment = reader.bookFragment;
        // Polls for up to 50 rounds of 100 ms idle plus a 20 ms sleep, until layoutCore exists and
        // reports the book opened.
        for (int i = 0; i < 50 && (fragment.layoutCore == null || !fragment.layoutCore.isBookOpened()); i++, Thread.sleep(20)) {
            Shelf.idle(100);
        }
        return reader;
    }

    /** A finger on the page's middle, through the reader's window, held for holdMillis, then lifted. */
    private static void press(Activity_BookBrowser_TXT reader, long holdMillis) {
        View page = reader.bookFragment.bookView;
        // The page must be shown and laid out, or its centre would be meaningless.
        assertTrue(page.isShown() && page.getWidth() > 0 && page.getHeight() > 0);
        int[] at = new int[2];
        page.getLocationInWindow(at);
        float x = at[0] + page.getWidth() / 2f, y = at[1] + page.getHeight() / 2f;
        View window = reader.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling between down and up sets the hold: 1000 ms makes a long press and 50 ms a tap.
        Shelf.idle(holdMillis);
        // The up event takes the uptime after the hold, so the gesture really lasts holdMillis.
        window.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Idles again so the menu or selection that follows the lift is laid out before the caller
        // looks.
        Shelf.idle(1000);
    }

    private static View withText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches text containing the string, ignoring case; the first match in
        // tree order is kept.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View view = found.isEmpty() ? null : found.get(0);
        // Climbs to the nearest clickable ancestor and stops at the root if none is clickable;
        // returns null when no view holds the text.
        while (view != null && !view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent(); // the view that takes the tap
        }
        return view;
    }
}
