/*
 * Checks the weekly read and heard minutes in the shelf title bar as laid out with real text
 * measuring. Native graphics mode and a 360dp by 640dp xxhdpi screen make widths and line counts
 * come from real font metrics, so a part that overflows or wraps fails the test. The test walks
 * the shown children of the row that holds the heard minutes. It checks that each child fits the
 * row and stays on one line, then compares the collected texts with the server's numbers.
 */
package com.torbedor.iReader.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.xincao.likan.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The shelf's title bar tells the minutes read and heard this week, as the server counts them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadTimeLayoutTest {

    @Rule
    public StandInServer server = new StandInServer();

    /** With real text: words and digits of both parts stand on one line each, within the place the title bar gives. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void readAndHeardMinutesFitTheTitleBar() throws Exception {
        // read 305 and listen 12 are the numbers that must come back as the texts 305 and 12.
        server.answer("/api/bookshelf_digest_readtime", "{\"code\":0,\"body\":{\"activityId\":\"1\",\"weekTimelong\":{\"read\":305,\"listen\":12}}}");
        Launcher.grantManifestPermissions();
        ActivityBookShelf shelf = (ActivityBookShelf) Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        View heard = shelf.findViewById(R.id.listen_time_minute);
        // Waits up to 50 times 100 ms for the heard part to be shown, since it appears only after
        // the answer is applied.
        for (int i = 0; i < 50 && !heard.isShown(); i++) Launcher.run(shelf, 100, null);

        // The row is taken as the heard view's parent, so it holds both the read and the heard
        // parts.
        ViewGroup time = (ViewGroup) heard.getParent();
        List<String> words = new ArrayList<>();
        for (int i = 0; i < time.getChildCount(); i++) {
            View part = time.getChildAt(i);
            // Hidden children, and anything that is neither a group nor a text view, are skipped
            // and add no entry to the list.
            if (!part.isShown() || !(part instanceof ViewGroup || part instanceof TextView)) continue;
            // A part with zero width, or with a right edge past the row's width, counts as not
            // fitting.
            assertTrue(part.getWidth() > 0 && part.getRight() <= time.getWidth());
            StringBuilder text = new StringBuilder();
            // A group's texts are joined into one entry; a single text view gives its own text.
            for (TextView line : part instanceof ViewGroup ? children((ViewGroup) part) : Arrays.asList((TextView) part)) {
                assertEquals(1, line.getLineCount());
                text.append(line.getText());
            }
            words.add(text.toString());
        }
        // Six entries in order, each from one shown part: word, number and unit for reading, then
        // the same for hearing.
        assertEquals(Arrays.asList("Read", "305", "min", "heard", "12", "min"), words);
    }

    /**
     * Every child is cast to TextView, so a group holding any other kind of view makes this throw.
     */
    private static List<TextView> children(ViewGroup group) {
        List<TextView> list = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) list.add((TextView) group.getChildAt(i));
        return list;
    }
}
