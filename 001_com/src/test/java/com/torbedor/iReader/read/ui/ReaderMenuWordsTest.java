/*
 * Opens a text book and a comic from the shelf, opens each reader's menu, and requires one menu
 * label to contrast with its bar by a ratio above 3. contrast draws the whole window into a bitmap
 * and counts the colours inside the label's box. It takes the commonest colour as the ground and
 * returns the largest (L1 + 0.05) / (L2 + 0.05) ratio of any colour there against it. For the
 * comic, the test first writes a chapter head file whose single page points at the rule's server,
 * and saves the book record, so the shelf has a cover to press.
 */
package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.Shelf;
import com.torbedor.iReader.cartoon.CartoonUtils;
import com.torbedor.iReader.cartoon.ui.ActivityCartoon;
import com.torbedor.iReader.tools.FILE;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.iReader.ui.activity.ReadBookFromShelfTest;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The readers' menu words, drawn, read on their dark bar (contrast ratio of their ink to the bar). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ReaderMenuWordsTest {

    /**
     * The comic's page URL is built from this server's base, so the rule must be running before
     * the head file is written.
     */
    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void theTxtMenusContentsReadsOnItsBar() throws Exception {
        File txt = new File(RuntimeEnvironment.getApplication().getFilesDir(), "words.txt");
        try (FileOutputStream out = new FileOutputStream(txt)) {
            out.write("第一章\nwords on a page\n".getBytes("UTF-8"));
        }
        Activity_BookBrowser_TXT reader = ReadBookFromShelfTest.openFromShelf(txt);
        ReadBookFromShelfTest.openMenu(reader.bookFragment);
        assertTrue(contrast(shown(reader, "Contents")) > 3);
    }

    @Test
    public void theComicMenusNightReadsOnItsBar() throws Exception {
        String book = "8601";
        // The head file lists a single page at the server's /p/1, with width 0 and height 600.
        FILE.writeFile(("{\"bookID\":\"" + book + "\",\"bookName\":\"海\",\"chapID\":1,\"chapName\":\"第1话\",\"pageList\":[{\"index\":1,"
                + "\"type\":\"p1\",\"url\":\"" + server.base() + "/p/1\",\"width\":0,\"height\":600,\"size\":480}]}").getBytes("UTF-8"),
                PATH.getCartoonPaintHeadPath(book, "1"));
        CartoonUtils.saveBookItem(book, 1, 1, "海", 0, false, null);
        Launcher.grantManifestPermissions();
        ActivityBookShelf shelf = (ActivityBookShelf) Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        // The cover is found by the paint path of book 8601, chapter 1.
        Shelf.press(Shelf.cover(Shelf.fragment(shelf), PATH.getPaintPath(book, "1")), 50);
        Activity reader = Launcher.run(shelf, 5000, ActivityCartoon.class);
        // Gives the comic reader up to a second to settle before the tap.
        Launcher.run(reader, 1000, null);
        ReadBookFromShelfTest.touch(reader, reader.findViewById(android.R.id.content)); // the page's centre: the menu
        assertTrue(contrast(shown(reader, "Night")) > 3);
    }

    /** The shown word with the text in the activity's window. */
    private static TextView shown(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View each : found) {
            // Only a shown TextView counts, and hidden copies with the same text are passed over.
            // If none is found, the test fails with the text in its message.
            if (each.isShown() && each instanceof TextView) return (TextView) each;
        }
        throw new AssertionError("no " + text);
    }

    /** The word's window drawn: the contrast ratio of the ink farthest from the ground (the commonest colour in the word's box) to that ground. */
    public static double contrast(TextView word) {
        Rect box = new Rect();
        // getGlobalVisibleRect gives the word's visible part, which the next method reads as pixel
        // bounds in the drawn root view.
        word.getGlobalVisibleRect(box);
        return contrast(word.getRootView(), box);
    }

    /** The window drawn: the contrast ratio of the ink in rect (window pixels) farthest from the commonest colour there, its ground. */
    public static double contrast(View window, Rect rect) {
        // The bitmap has the root view's size, so a rect reaching past it makes getPixel throw.
        Bitmap drawn = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(drawn));
        Map<Integer, Integer> counts = new HashMap<>();
        for (int x = rect.left; x < rect.right; x++) {
            for (int y = rect.top; y < rect.bottom; y++) counts.merge(drawn.getPixel(x, y), 1, Integer::sum);
        }
        int ground = 0;
        // Any counted colour replaces the starting value as soon as its count is higher; on a tie,
        // the colour already chosen stays.
        for (int colour : counts.keySet()) ground = counts.get(colour) > counts.getOrDefault(ground, 0) ? colour : ground;
        // Starts at 1, a colour's ratio with itself, so a box of one colour returns 1.
        double most = 1;
        for (int colour : counts.keySet()) {
            // White (luminance 1) on black (0) gives 1.05 / 0.05 = 21; the tests only require more
            // than 3.
            double a = Color.luminance(colour) + 0.05, b = Color.luminance(ground) + 0.05;
            most = Math.max(most, Math.max(a, b) / Math.min(a, b));
        }
        return most;
    }
}
