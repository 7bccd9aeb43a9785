/*
 * Each test writes a text file into a temporary folder, puts it on the shelf through Shelf.put and
 * builds the shelf activity under Robolectric. It then drives the shelf with Shelf's press, tap
 * and idle helpers. The tests check, in turn, the reader intent started by a tap, the row texts, a
 * pinned shortcut, the edit bar after a theme change, and a header tap with no digest. The reader
 * test builds the reader from the very intent the shelf started, backs out of it, and looks for
 * the open-book view on the shelf.
 */
package com.torbedor.iReader.bookshelf.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.sign.DigestLayout;
import com.torbedor.iReader.sign.SignContentView;
import com.torbedor.iReader.sign.SignController;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.OpenBookView;
import com.vellelor.xincao.likan.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** A book on the shelf shows as a cover, a tap on it opens it in the text reader, and back from it the shelf takes it; edit mode's "more" sheet puts it on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class BookShelfFragmentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The reader back on the shelf: its exit hands the book to the shelf, which shows it going back to its cover. */
    @Test
    public void tapOnACoverOpensTheBookAndTheShelfTakesItBack() throws Exception {
        File file = tmp.newFile("三体.txt");
        // The third argument is the author, given as a name in the row test below and null here.
        Shelf.put(file, "第一章".getBytes("UTF-8"), null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the reader leaves at once without storage

        ActivityBookShelf activity = Robolectric.buildActivity(ActivityBookShelf.class).setup().get();
        // The cover is looked up by the file's path, and its first item's name is the file name
        // without .txt.
        BookImageView image = Shelf.cover(Shelf.fragment(activity), file.getPath());
        assertEquals("三体", image.getBookItem(0).bookName);
        Shelf.press(image, 50);
        // The press must start the text reader for a result, with the file's path in the FilePath
        // extra.
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(next);
        assertEquals(Activity_BookBrowser_TXT.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(file.getPath(), next.intent.getStringExtra("FilePath"));

        // No open-book view exists before the reader returns, so the one found later comes from
        // the return.
        assertNull(openBookView(activity.getWindow().getDecorView()));
        Activity_BookBrowser_TXT reader = Robolectric.buildActivity(Activity_BookBrowser_TXT.class, next.intent).setup().get();
        Shelf.idle(1000);
        reader.onBackPressed();
        // Polls up to 100 times, idling 50 and then sleeping 20 ms, so that real time passes
        // between idles until the reader is finishing.
        for (int i = 0; i < 100 && !reader.isFinishing(); i++) {
            Shelf.idle(50);
            Thread.sleep(20);
        }
        assertTrue(reader.isFinishing());
        Shelf.idle(100);
        // The open-book view must now be in the shelf's window and shown.
        View back = openBookView(activity.getWindow().getDecorView());
        assertNotNull(back);
        assertTrue(back.isShown());
    }

    /**
     * Returns the first OpenBookView in depth-first order, or null when the tree has none.
     */
    private static OpenBookView openBookView(View view) {
        if (view instanceof OpenBookView) return (OpenBookView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                OpenBookView found = openBookView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A book's row shows its title, and under it its author. */
    @Test
    public void aRowShowsTheBooksAuthorUnderItsTitle() throws Exception {
        File file = tmp.newFile("三体.txt");
        Shelf.put(file, "第一章".getBytes("UTF-8"), "刘慈欣");
        ActivityBookShelf activity = Robolectric.buildActivity(ActivityBookShelf.class).setup().get();
        // The row is taken as the cover's parent, which holds the name and author views by id.
        View row = (View) Shelf.cover(Shelf.fragment(activity), file.getPath()).getParent();
        assertEquals("三体", ((TextView) row.findViewById(R.id.id_tv_book_name)).getText().toString());
        // The author text is the label 作者: followed by two spaces and the name.
        assertEquals("作者:  刘慈欣", ((TextView) row.findViewById(R.id.id_tv_author_name)).getText().toString());
    }

    @Test
    public void moreSheetAddsTheChosenBookToTheHomeScreen() throws Exception {
        File file = tmp.newFile("三体.txt");
        Shelf.put(file, "第一章".getBytes("UTF-8"), null);
        ActivityBookShelf activity = Robolectric.buildActivity(ActivityBookShelf.class).setup().get();
        Shelf.press(Shelf.cover(Shelf.fragment(activity), file.getPath()), 1000); // edit mode, the book chosen

        // The more button must open a dialog, and its add-to-window entry must pin exactly one
        // shortcut.
        Shelf.tap(activity.findViewById(R.id.tv_more_layout));
        Dialog more = ShadowDialog.getLatestDialog();
        assertTrue(more.isShowing());
        Shelf.tap(more.findViewById(R.id.more_add_window));
        // The pinned shortcut's short label is the book's name, and its intent data is the file's
        // URI.
        List<ShortcutInfo> pinned = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("三体", pinned.get(0).getShortLabel().toString());
        assertEquals(android.net.Uri.fromFile(file), pinned.get(0).getIntent().getData());
    }

    /** A theme change in edit mode, then back: edit mode ends and its select-all bar goes with it. */
    @Test
    public void theEditBarLeavesWithEditModeAfterAThemeChange() throws Exception {
        File file = tmp.newFile("三体.txt");
        Shelf.put(file, "第一章".getBytes("UTF-8"), null);
        ActivityBookShelf activity = Robolectric.buildActivity(ActivityBookShelf.class).setup().get();
        Shelf.press(Shelf.cover(Shelf.fragment(activity), file.getPath()), 1000); // edit mode
        // The theme change arrives while edit mode is still on, before back is pressed.
        ThemeManager.getInstance().notifySkinUpdate(false);
        activity.onBackPressed();
        Shelf.idle(1000);
        ArrayList<View> bars = new ArrayList<>();
        // Collects every view carrying the select-all text, and none of them may still be shown.
        activity.getWindow().getDecorView().findViewsWithText(bars, activity.getString(R.string.public_select_all), View.FIND_VIEWS_WITH_TEXT);
        for (View bar : bars) assertFalse(bar.isShown());
    }

    /** The header's book card tapped once its digest is cleared (as at the day's turn) is ignored, as its other taps are. */
    @Test
    public void theHeadersReadButtonWithNoDigestIsIgnored() throws Exception {
        ActivityBookShelf activity = Robolectric.buildActivity(ActivityBookShelf.class).setup().get();
        // The header content is switched to its single-book view before the digest is cleared.
        DigestLayout digest = Shelf.fragment(activity).getView().findViewById(R.id.bookshelf_sign);
        ((SignContentView) digest.findViewById(R.id.bookshelf_head_content)).showSingleBook();
        // SignController's private currentDigest is set to null by reflection on its single
        // instance.
        Field current = SignController.class.getDeclaredField("currentDigest");
        current.setAccessible(true);
        current.set(SignController.getInstance(), null);
        Util.resetLastClickTime();
        // There is no assertion: the test passes when the click and the idle that follows throw
        // nothing.
        digest.getHeadRewardView().performClick();
        Shelf.idle(500);
    }
}
