/*
 * Checks the sign row in the bookshelf header against a canned sign answer, and what a finger on
 * its parts opens. The test launches the app to the shelf, then waits for the sign request and for
 * the tip text. It checks the row's texts and today's stored sign state, then taps the row's words
 * and the tip through touch() and reads the activity each tap started for a result. touch() is
 * public and static, so its checks and timing hold for any test that calls it.
 */
package com.torbedor.iReader.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.Shelf;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.tools.Util;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.xincao.likan.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The shelf header's sign row shows the server's sign tip and keeps today's sign state; a finger on the row opens the recharge page, on the tip its task page. */
@RunWith(RobolectricTestRunner.class)
public class DigestLayoutTest {

    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void signRowFromTheServer() throws Exception {
        // currentTs is sent in seconds, hence the division by 1000; isSigned 1 is what today's
        // database record must later read as signed.
        server.answer("/api/sign_data", "{\"code\":0,\"body\":{\"isSigned\":1,\"cacheTime\":1200,\"currentTs\":" + System.currentTimeMillis() / 1000
                + ",\"button\":[],\"tip\":[{\"id\":\"7\",\"name\":\"Read 10 minutes today\",\"url\":\"" + server.base() + "/task/7\",\"type\":1}]}}");
        Launcher.grantManifestPermissions();
        // Launcher.run waits up to 20000 ms for an ActivityBookShelf and is given the consent text
        // to act on along the way.
        ActivityBookShelf shelf = (ActivityBookShelf) Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        View head = Shelf.fragment(shelf).getView();
        assertNotNull(server.awaitRequest("/api/sign_data", 5000));
        AutoScrollTextView tip = head.findViewById(R.id.sign_tip);
        // Polls up to 50 times, 100 ms each (about 5 s), because the tip text can appear after the
        // request is already seen.
        for (int i = 0; i < 50 && !"Read 10 minutes today".equals(tip.getText()); i++) Launcher.run(shelf, 100, null);

        assertEquals("Sign in for rewards", ((TextView) head.findViewById(R.id.sign_view)).getText().toString());
        assertEquals("Read 10 minutes today", tip.getText());
        // The sign state must reach the database, looked up by SignManager's own user id and
        // today's date.
        assertTrue(DBAdapter.getInstance().querySignData(SignManager.getUserId(), SignManager.getTodayDate()).is_signed);

        touch(head.findViewById(R.id.sign_view)); // the row's words; the header stands pulled down at the start
        ShadowActivity.IntentForResult page = shadowOf(shelf).getNextStartedActivityForResult();
        assertEquals(ActivityOnline.class.getName(), page.intent.getComponent().getClassName());
        // Only the recharge parameter in the URL is checked, not the whole URL.
        assertTrue(page.intent.getStringExtra("url").contains("ca=Recharge.Index"));
        touch(tip);
        page = shadowOf(shelf).getNextStartedActivityForResult();
        assertEquals(ActivityOnline.class.getName(), page.intent.getComponent().getClassName());
        // startsWith rather than equals: the tip's task URL must be the start of the URL the page
        // is opened with.
        assertTrue(page.intent.getStringExtra("url").startsWith(server.base() + "/task/7"));
    }

    /** A finger on the view's centre, as the window hands it down: a view laid over it takes it instead. */
    public static void touch(View view) {
        assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre in window coordinates: a view at (0, 300) in the window, 1080 wide and 120
        // high, is touched at x 540, y 360.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        // Clears Util's stored last click time so that the time of an earlier touch, such as the
        // row's, does not carry into this one.
        Util.resetLastClickTime();
        View window = view.getRootView();
        long t = SystemClock.uptimeMillis();
        // Down and up share the same coordinates and are 50 ms apart, so the pair reads as a tap
        // rather than a move or a long press.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // 600 ms of idling lets the click handler run and start its activity before the caller
        // looks for it.
        Shelf.idle(600);
    }
}
