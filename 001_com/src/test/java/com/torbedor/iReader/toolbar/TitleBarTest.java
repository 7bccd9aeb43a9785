/*
 * Checks ZYToolbar on four screens by finding it in the real view tree and touching it as a user
 * would. Each test reaches its screen, bar() walks the tree depth-first for the first ZYToolbar,
 * shown() and find() look for a TextView by exact text, and finger() sends a down/up pair through
 * the root view at the target's centre, then lets the main looper run so clicks and transitions
 * settle. A touch target must be visible and at least 24 pixels each way, or finger fails before
 * touching.
 */
package com.torbedor.iReader.toolbar;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.message.MeTab;
import com.torbedor.iReader.ui.activity.ActivityAbout;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.uploadicon.ActivityUploadIcon;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.iReader.ui.activity.SelectBook.SelectBookActivity;
import com.vellelor.iReader.ui.activity.SelectBook.SelectCategoryFragment;
import com.vellelor.iReader.ui.activity.SelectBook.SelectLoadingFragment;
import com.vellelor.xincao.likan.R;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A screen's title bar shows its title, its menu items and its back arrow, and a finger on them acts. */
@RunWith(RobolectricTestRunner.class)
public class TitleBarTest {

    /**
     * Rule kept alongside the tests that reach screens through MeTab.tap, MeTab.settings and
     * MeTab.open.
     */
    @Rule
    public MeTab me = new MeTab();

    /** Settings' About page: a finger on its bar's arrow closes the page. */
    @Test
    public void arrowClosesTheScreen() throws Exception {
        ActivityAbout about = (ActivityAbout) MeTab.tap(MeTab.settings(), R.string.setting_key_my_about);
        ZYToolbar bar = bar(about.getWindow().getDecorView());
        assertTrue(shown(bar, about.getString(R.string.about_back_title)));
        // The arrow's drawable must be at least 24 pixels tall, the same minimum that finger()
        // requires of a touch target.
        assertTrue(bar.getNavigationIcon().getIntrinsicHeight() >= 24);
        finger(arrow(bar));
        assertTrue(about.isFinishing());
    }

    /** The new user's guide opens on its bar: its title and its Skip item, and no arrow; a finger on Skip goes on to loading. */
    @Test
    public void categoryGuideShowsItsBar() {
        SelectBookActivity guide = Robolectric.buildActivity(SelectBookActivity.class).setup().get();
        // Lets 500 ms of posted work run so the guide's first fragment is in its container before
        // it is looked up.
        idle();
        SelectCategoryFragment page = (SelectCategoryFragment) guide.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ZYToolbar bar = bar(page.getView());
        assertTrue(shown(bar, guide.getString(R.string.preference_title)));
        assertTrue(shown(bar, "Skip"));
        // The guide's bar has no navigation icon, so there is no arrow button on it to find.
        assertNull(bar.getNavigationIcon());
        finger(find(bar, "Skip"));
        // Touching Skip replaces the category page with the loading page in the same container.
        assertTrue(guide.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SelectLoadingFragment);
    }

    /** The avatar album opens on its bar (title and Cancel); a finger on Cancel closes it. */
    @Test
    public void albumBarCancelCloses() {
        ActivityUploadIcon album = Robolectric.buildActivity(ActivityUploadIcon.class).setup().get();
        idle();
        ZYToolbar bar = bar(album.getWindow().getDecorView());
        assertTrue(shown(bar, album.getString(R.string.upload_icon_album_title)));
        assertTrue(shown(bar, "Cancel"));
        finger(find(bar, "Cancel"));
        assertTrue(album.isFinishing());
    }

    /** Me > Help, a web page over the shelf: a finger on its bar's close (home) button closes it. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void webPageCloseButtonClosesIt() throws Exception {
        ActivityBookShelf shelf = MeTab.open();
        finger(shelf.findViewById(R.id.me_list_item_help));
        // After the Help row is touched, Launcher.run gets 1000 ms; the help page is then expected
        // on top of the shelf's cover fragment stack.
        Launcher.run(shelf, 1000, null);
        WebFragment help = (WebFragment) shelf.getCoverFragmentManager().getTopFragment();
        finger(find(help.getToolbar(), "Home"));
        // Closing the web page takes it off the cover stack, leaving the main tab fragment on top.
        assertTrue(shelf.getCoverFragmentManager().getTopFragment() instanceof MainTabFragment);
    }

    private static void idle() {
        // idleFor advances the main looper's clock by 500 ms, so messages delayed within that
        // window also run, not only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A finger down and up at the centre of the view, through its window. */
    private static void finger(View view) {
        // The 24-pixel minimum rejects targets too small to touch; a hidden view, or one not laid
        // out, has zero size and fails too.
        assertTrue(view.isShown() && view.getWidth() >= 24 && view.getHeight() >= 24);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Window coordinates of the centre: a 48 x 48 view at (100, 20) gives (124, 44).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Dispatching from the root rather than to the view lets the parents hit-test and
        // intercept the event as on a device; both events share one down time, and the up comes 80
        // ms after it.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static ZYToolbar bar(View root) {
        // Depth-first in child order: the first toolbar met wins, so a screen with several bars
        // yields the outer or earlier one.
        if (root instanceof ZYToolbar) return (ZYToolbar) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ZYToolbar found = bar(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View arrow(ZYToolbar bar) {
        for (int i = 0; i < bar.getChildCount(); i++) {
            View child = bar.getChildAt(i);
            // The navigation button is not found by id: it is the child ImageButton showing the
            // very same drawable object as the bar's navigation icon.
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == bar.getNavigationIcon()) return child;
        }
        throw new AssertionError("no arrow");
    }

    private static boolean shown(View root, String text) {
        View view = find(root, text);
        // A match with zero height counts as not shown even when isShown is true, since isShown
        // only checks visibility up the tree.
        return view != null && view.isShown() && view.getHeight() > 0;
    }

    private static View find(View view, String text) {
        // contentEquals compares the CharSequence as it is, so styled text still matches; the
        // first match depth-first is returned.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
