/*
 * Writes a notebook file whose JSON stops mid-object, registers it as a book in the shared
 * database, then builds the shelf activity and taps that book's cover. The test passes when the
 * latest dialog is showing, carries the notebook-open-fail title somewhere in its views, and the
 * shelf activity is not finishing. The insert must come before the activity is built, because
 * Shelf.cover waits for the shelf to load that row.
 */
package com.torbedor.iReader.bookshelf.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.read.Book.BookItem;
import com.vellelor.xincao.likan.R;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A tap on a damaged notebook (.hwn) on the shelf shows the fail dialog instead of opening it. */
@RunWith(RobolectricTestRunner.class)
public class DamagedNotebookTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void tapOnADamagedNotebookShowsTheFailDialog() throws Exception {
        File note = tmp.newFile("日记.hwn");
        try (FileWriter out = new FileWriter(note)) {
            // The JSON object is never closed, so it cannot be parsed as a whole notebook.
            out.write("{\"version\":1,\"page\":"); // cut off
        }
        BookItem book = new BookItem(note.getPath());
        book.mType = 29;
        DBAdapter.getInstance().insertBook(book);

        ActivityBookShelf activity = Robolectric.buildActivity(ActivityBookShelf.class).setup().get();
        // A 50 ms hold is far shorter than a long press, so the shelf takes it as a tap that opens
        // the book.
        Shelf.press(Shelf.cover(Shelf.fragment(activity), note.getPath()), 50);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertTrue(shows(dialog.getWindow().getDecorView(), activity.getString(R.string.title_notebook_open_fail)));
        // The failure must surface as a dialog and leave the shelf running.
        assertFalse(activity.isFinishing());
    }

    /**
     * Searches depth-first for a TextView whose text equals text, and answers with that view's own
     * visibility. A group returns true as soon as any child does, so a hidden match does not stop
     * its siblings from being searched.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view.isShown();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
