/*
 * Taps the Me tab the way a finger would. centre finds a view's middle in window coordinates, and
 * a DOWN and an UP event 50 ms apart are sent to the decor view, so the touch goes through
 * hit-testing as on a device. MeTab's open and signIn set up the shelf and the account.
 * Launcher.run advances the app for a given time and, when given a class, returns the activity of
 * that class. The qualifiers pin the screen at 360 by 640 dp at xxhdpi, 1080 by 1920 px, so
 * assertOnScreen checks against fixed bounds.
 */
package com.torbedor.iReader.ui.fragment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.message.MeTab;
import com.torbedor.iReader.setting.ui.ActivityMySetting;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.xincao.likan.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Me tab's rows and the auto payment page as a finger finds them on the screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class MeTabByFingerTest {

    @Rule
    public MeTab meTab = new MeTab();

    @Rule
    public StandInServer server = new StandInServer();

    /** A finger on the Me tab's Settings row opens Settings. */
    @Test
    public void settingsRowOpensSettings() throws Exception {
        assertTrue(settings() instanceof ActivityMySetting);
    }

    /** The auto payment page (Settings' row, signed in, switched on by the server) shows its bar's arrow and its button on the screen. */
    @Test
    public void autoPaymentPageFitsTheScreen() throws Exception {
        server.answer("/api/auto_payment", "{\"code\":0,\"body\":{\"signStatus\":false,"
                + "\"amountInfo\":{\"title\":\"每次充值\",\"unit\":\"元\",\"focusIndex\":0,\"list\":[{\"price\":\"30\"}]}}}");
        SPHelperTemp.getInstance().setBoolean("autoPaymentOpen", true); // the server's remote config
        // The flag outlives this test in shared storage, so finally turns it back off even when an
        // assertion fails.
        try {
            MeTab.signIn("reader47");
            // MeTab.tap is given Settings and the auto payment row's string, and returns the page
            // that row opens.
            Activity settings = MeTab.tap(settings(), R.string.setting_key_my_auto_payment);
            assertNotNull(server.awaitRequest("/api/auto_payment", 5000));
            // Runs the app for 1000 ms with no class to wait for, so the server's reply can lay
            // out the page.
            Launcher.run(settings, 1000, null);

            View root = settings.getWindow().getDecorView();
            // Both the title bar's back arrow and the pay button must lie wholly inside the decor
            // view.
            assertOnScreen(root, ((TitleBar) root.findViewById(R.id.title_bar)).getNavigationView());
            assertOnScreen(root, root.findViewById(R.id.auto_payment_btn));
        } finally {
            SPHelperTemp.getInstance().setBoolean("autoPaymentOpen", false);
        }
    }

    /** A finger on the Me tab while it is shown asks the server for the account info again. */
    @Test
    public void secondTapOnTheMeTabAsksTheAccountInfoAgain() throws Exception {
        MeTab.signIn("reader78");
        ActivityBookShelf shelf = MeTab.open();
        // Showing the tab the first time sends one account request. reset clears that record, so
        // only the second tap's request counts.
        assertNotNull(server.awaitRequest("/api/account_user_info", 5000));
        server.reset();
        View root = shelf.getWindow().getDecorView();
        // The tab item is found through the top fragment, which must be MainTabFragment at this
        // point.
        int[] at = centre(((MainTabFragment) shelf.getCoverFragmentManager().getTopFragment()).getMeTabView());
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0], at[1], 0));
        // Up to 50 rounds of 100 ms, stopping as soon as the request appears; the awaitRequest
        // below fails if none came.
        for (int i = 0; i < 50 && server.requests("/api/account_user_info").isEmpty(); i++) Launcher.run(shelf, 100, null);
        assertNotNull(server.awaitRequest("/api/account_user_info", 1000));
    }

    /**
     * Opens the shelf, taps the Settings row by finger and waits up to 3000 ms for
     * ActivityMySetting to start. The guard is reset just before the touch, so an earlier click
     * cannot swallow it.
     */
    private static Activity settings() throws Exception {
        ActivityBookShelf shelf = MeTab.open();
        View root = shelf.getWindow().getDecorView();
        int[] at = centre(root.findViewById(R.id.me_list_item_setting));
        Util.resetLastClickTime();
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0], at[1], 0));
        return Launcher.run(shelf, 3000, ActivityMySetting.class);
    }

    /**
     * Window location plus half the size, using integer division: a view at (0, 100) that is 1080
     * by 150 px gives (540, 175).
     */
    private static int[] centre(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new int[] {at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2};
    }

    /**
     * The first check needs the view shown with a nonzero size. The second keeps its whole
     * rectangle inside the root's and, when it fails, reports position and size as in "0,63
     * 1080x168".
     */
    private static void assertOnScreen(View root, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        assertTrue(at[0] + "," + at[1] + " " + view.getWidth() + "x" + view.getHeight(), at[0] >= 0 && at[1] >= 0
                && at[0] + view.getWidth() <= root.getWidth() && at[1] + view.getHeight() <= root.getHeight());
    }
}
