/*
 * Each test opens a generated text book from its cover on the shelf and starts with the reader
 * menu showing. Afterwards it puts the read config back, because ConfigMgr's settings persist
 * across tests in one JVM. Touches go through helpers: touch finds a shown view by its text,
 * finger sends a down, moves and an up at one y across several x values, and drag turns
 * progress-bar fractions into such a sequence, then waits for the page position to change.
 * Assertions read ConfigMgr, the fragment's layoutCore index or position, and the share
 * singleton's last request.
 */
package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.torbedor.iReader.Platform.Share.MessageReq;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareEnum;
import com.torbedor.iReader.Platform.Share.ShareUtil;
import com.torbedor.iReader.Platform.Share.UIShare;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.tools.Util;
import com.vellelor.iReader.ui.activity.ReadBookFromShelfTest;
import com.vellelor.xincao.likan.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * On a phone's screen, a finger on the reader menu's Night, Settings' Scroll, the
 * brightness panel's Eye protection and a search hit does what each says, in a book opened from
 * its cover on the shelf; after a drag of the progress bar, the jump panel's back control returns
 * to the page left, and a second drag while it shows moves the page again; the more sheet's Share shares the book.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ReaderMenuTouchTest {

    private Activity_BookBrowser_TXT reader;
    private BookBrowserFragment fragment;

    @Before
    public void openTheBookFromTheShelf() throws Exception {
        // Eye protection off and effect mode 1 are set before opening, so every test starts from
        // the same config that @After restores.
        ConfigMgr.getInstance().getReadConfig().changeProtectEyes(false);
        ConfigMgr.getInstance().getReadConfig().changeTurnBookEffectTo(1);
        File txt = new File(RuntimeEnvironment.getApplication().getFilesDir(), "story.txt");
        // Five 2048-byte blocks of 'a' with "needle" at offsets 4200 and 8300. At 2048 bytes a
        // page, as aSearchHitMovesThePage expects, the hits fall on pages 4200/2048 = 2 and
        // 8300/2048 = 4.
        byte[] text = new byte[5 * 2048];
        Arrays.fill(text, (byte) 'a');
        System.arraycopy("needle".getBytes(), 0, text, 4200, 6);
        System.arraycopy("needle".getBytes(), 0, text, 8300, 6);
        try (FileOutputStream out = new FileOutputStream(txt)) {
            out.write(text);
        }
        reader = ReadBookFromShelfTest.openFromShelf(txt);
        fragment = reader.bookFragment;
        // Every test starts with the menu open, so its first touch can reach a menu item.
        ReadBookFromShelfTest.openMenu(fragment);
    }

    /** The read config outlives the test in this JVM: day, page curl, no eye protection again. */
    @After
    public void putTheConfigBack() {
        // Night mode is switched off through the fragment's config changer; the other two settings
        // are written straight to the read config.
        fragment.configChanger.enableNightMode(false, false);
        ConfigMgr.getInstance().getReadConfig().changeTurnBookEffectTo(1);
        ConfigMgr.getInstance().getReadConfig().changeProtectEyes(false);
    }

    @Test
    public void nightTurnsNightModeOn() {
        touch("Night");
        assertTrue(ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
        assertEquals(Config_Read.THEME_NIGHT, ConfigMgr.getInstance().getReadConfig().mUseTheme);
    }

    @Test
    public void scrollSetsTheEffectMode() {
        // Scroll sits inside the Settings panel, so that panel is opened first.
        touch("Settings");
        touch("Scroll");
        // Mode 3 must hold both in the stored config and in the layout engine, which shows the
        // change reached the live page.
        assertEquals(3, ConfigMgr.getInstance().getReadConfig().mBookEffectMode);
        assertEquals(3, fragment.layoutCore.getcurrentEffectMode());
    }

    @Test
    public void eyeProtectionTurnsOn() {
        // Eye protection sits in the Brightness panel, so that panel is opened first.
        touch("Brightness");
        touch("Eye protection");
        assertTrue(ConfigMgr.getInstance().getReadConfig().mProtectEyes);
    }

    @Test
    public void aSearchHitMovesThePage() throws Exception {
        // Search is on the More sheet.
        ReadBookFromShelfTest.touch(reader, reader.findViewById(R.id.read_more));
        touch("Search");
        ((EditText) reader.findViewById(R.id.search_edit_id)).setText("needle");
        ReadBookFromShelfTest.touch(reader, reader.findViewById(R.id.search_tv));
        ListView hits = reader.findViewById(R.id.reading__search_text_view__result);
        // Waits up to 3 s of wall time, idling the main looper, for at least two hit rows, one for
        // each needle.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end && hits.getChildCount() < 2; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The second row is the hit at offset 8300, so the page becomes 8300 / 2048 = 4 by integer
        // division.
        ReadBookFromShelfTest.touch(reader, hits.getChildAt(1));
        assertEquals(8300 / 2048, fragment.layoutCore.getPageIndexCur());
    }

    @Test
    public void theJumpPanelGoesBackToThePageADragLeft() throws Exception {
        // The position before any drag. A drag to three quarters must change it, and the jump
        // panel's back control must restore exactly this string.
        String left = fragment.layoutCore.getPosition();
        drag(0f, 0.75f);
        assertNotEquals(left, fragment.layoutCore.getPosition());
        ReadBookFromShelfTest.touch(reader, jumpPanelsBack());
        assertEquals(left, fragment.layoutCore.getPosition());
    }

    /** While the jump panel shows after a drag to the end, a second drag from the thumb (under the panel's back control when they overlap) moves the page again. */
    @Test
    public void aSecondDragWhileTheJumpPanelShowsMovesThePage() throws Exception {
        // A drag to 0.9 of the track brings up the jump panel. The second drag starts at 0.9, on
        // the thumb, even where the panel's back control covers it.
        drag(0f, 0.9f);
        String first = fragment.layoutCore.getPosition();
        assertTrue(jumpPanelsBack().isShown());
        drag(0.9f, 0.3f);
        assertNotEquals(first, fragment.layoutCore.getPosition());
    }

    @Test
    public void theMoreSheetsShareSharesTheBook() {
        moreSheetsShare();
        // The share panel must be the latest dialog, a UIShare that is showing.
        Dialog panel = ShadowDialog.getLatestDialog();
        assertTrue(panel instanceof UIShare && panel.isShowing());
        ArrayList<View> found = new ArrayList<>();
        panel.getWindow().getDecorView().findViewsWithText(found, "WeChat", View.FIND_VIEWS_WITH_TEXT);
        int[] at = new int[2];
        found.get(0).getLocationInWindow(at);
        // The target is tapped at its centre: down and up at the same x, since finger needs two
        // points to send both.
        float x = at[0] + found.get(0).getWidth() / 2f;
        finger(panel.getWindow().getDecorView(), at[1] + found.get(0).getHeight() / 2f, x, x);

        // The tap's result is read from the share singleton's last message request: the target's
        // enum, the title "story" (the book's file name without .txt), and the position ShareUtil
        // reports.
        MessageReq shared = Share.getInstance().getmBase().mMessageReq;
        assertEquals(ShareEnum.WEIXIN, shared.mEnum);
        assertEquals("story", shared.mTitle);
        assertEquals(ShareUtil.getPosReading(), shared.mPos);
    }

    /** A finger swiped leftwards along the share panel's targets brings the last one (More) into the window. */
    @Test
    public void aSwipeAlongTheShareTargetsBringsTheLastIn() {
        moreSheetsShare();
        View window = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<>();
        window.findViewsWithText(found, "WeChat", View.FIND_VIEWS_WITH_TEXT);
        // Climbs from the label's parent to the first group with at least three children, taken as
        // the row of targets. Its last child must start out reaching past the window's right edge.
        ViewGroup targets = (ViewGroup) found.get(0).getParent();
        while (targets.getChildCount() < 3) {
            targets = (ViewGroup) targets.getParent();
        }
        View last = targets.getChildAt(targets.getChildCount() - 1);
        int[] at = new int[2];
        last.getLocationInWindow(at);
        assertTrue(at[0] + last.getWidth() > window.getWidth());
        // A leftward swipe through x 900, 800, 600, 400 and 200, spanning 200 ms of event time.
        finger(window, at[1] + last.getHeight() / 2f, 900, 800, 600, 400, 200);
        last.getLocationInWindow(at);
        assertTrue(at[0] + last.getWidth() <= window.getWidth());
    }

    /** A finger along the progress bar from one fraction of its track to another; waits (3 s at most) for the page to move. */
    private void drag(float from, float to) throws InterruptedException {
        // Kept so the wait below can stop as soon as the position changes.
        String before = fragment.layoutCore.getPosition();
        // The seek bar is taken as the jump group's second child.
        View bar = ((ViewGroup) reader.findViewById(R.id.read_jump_group_id)).getChildAt(1);
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        // x is where the track starts inside the left padding, and track is the width between the
        // paddings. For a bar at window x 40, 60 px padding on each side and width 1000: x is 100,
        // track is 880, and a fraction of 0.75 lands at 100 + 660 = 760.
        float x = at[0] + bar.getPaddingLeft(), track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        // The middle point lies halfway between the two fractions, so the move passes along the
        // track between them.
        finger(reader.getWindow().getDecorView(), at[1] + bar.getHeight() / 2f, x + track * from, x + track * (from + to) / 2, x + track * to);
        // Stops once the position differs, or after 3 s. It never fails by itself; the caller's
        // assertions decide.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end && before.equals(fragment.layoutCore.getPosition()); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private View jumpPanelsBack() {
        ArrayList<View> back = new ArrayList<>();
        // The back control is matched by its content description, not its text; get(0) fails when
        // it is not in the window.
        reader.getWindow().getDecorView().findViewsWithText(back, "progress_restore_button", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return back.get(0);
    }

    /** A finger down at the first x, moved through the others and lifted at the last, at y in the window. */
    private static void finger(View window, float y, float... xs) {
        // Every event shares one down time, and event times step by 50 ms, so n points span 50 *
        // (n - 1) ms.
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < xs.length; i++) {
            // With a single x only a down is sent, so callers pass at least two points to get a
            // matching up.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50 * i, action, xs[i], y, 0));
        }
        // Half a second of looper time lets click handlers, animations and posted updates run
        // before the caller checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * A finger on the menu's More, then on the sheet's Share, a while after the last tap as a user's
     * (Util.inQuickClick drops a tap that comes within half a second, in real time).
     */
    private void moreSheetsShare() {
        Util.resetLastClickTime();
        ReadBookFromShelfTest.touch(reader, reader.findViewById(R.id.read_more));
        touch("Share to WeChat");
    }

    /** A finger on the shown view with the text (the newest one where several have it). */
    private void touch(String text) {
        // Each shown match replaces the one before, so the last shown view in find order wins.
        // With no shown match, null is passed on.
        ArrayList<View> found = new ArrayList<>();
        reader.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View view = null;
        for (View each : found) {
            view = each.isShown() ? each : view;
        }
        ReadBookFromShelfTest.touch(reader, view);
    }
}
