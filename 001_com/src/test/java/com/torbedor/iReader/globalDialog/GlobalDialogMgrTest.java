/*
 * Starts the app through Launcher against a StandInServer that answers the global-dialog path with
 * one float aimed at BookShelfFragment and serves its PNG. It checks for one launch report, one
 * dialog fetch and a request for the picture. After a pause and resume, the shelf page shows the
 * float view, and no further reports or fetches are made. ActivityHelper's groups are cleared
 * before the start, and GlobalDialogMgr's floatDialogs after the test, because both objects live
 * for the whole process.
 */
package com.torbedor.iReader.globalDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.vellelor.iReader.ui.activity.Launcher;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** At the start the shelf reports the launch and asks the server for its global dialogs; a float for the shelf shows its picture there once the shelf comes back to the front, and the return neither reports nor fetches again. */
@RunWith(RobolectricTestRunner.class)
public class GlobalDialogMgrTest {

    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void shelfFloatFromTheServerShows() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 40x40 PNG gives the float a picture that decodes.
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.answer("/img/float.png", 200, png.toByteArray(), "image/png");
        server.answer("/api/global_dialog", "{\"code\":0,\"body\":{\"list\":{\"float\":[{\"id\":31,\"picUrl\":\"" + server.base()
                + "/img/float.png\",\"pageLocation\":\"target=BookShelfFragment\",\"startTime\":0,\"endTime\":4102444800,"
                + "\"jumpUrl\":\"" + server.base() + "/act/31\"}]}}}");
        // the helper is one for the process: earlier tests' shelves queued their focus tasks there too
        ((java.util.Map<?, ?>) ReflectionHelpers.getField(com.torbedor.iReader.app.ui.ActivityHelper.getInstance(), "mGroups")).clear();
        Launcher.grantManifestPermissions();
        // Waits up to 20000 ms for the shelf activity and passes the agreement label for Launcher
        // to use on the way there.
        ActivityBookShelf shelf = (ActivityBookShelf) Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        shelf.onWindowFocusChanged(true); // the window manager gives the shown window focus
        assertNotNull(server.awaitRequest("/api/global_dialog", 5000));
        Launcher.run(shelf, 2000, null);
        assertNotNull(server.awaitRequest("/img/float.png", 5000));
        Launcher.run(shelf, 1000, null);
        // Up to 50 further runs of 100 ms, since the launch report can come after the picture
        // request.
        for (int i = 0; i < 50 && launchReports() == 0; i++) Launcher.run(shelf, 100, null); // the launch is reported beside the init data
        assertEquals(1, launchReports()); // one launch report and one dialog fetch a start
        assertEquals(1, server.requests("/api/global_dialog").size());
        // the user goes to another screen and comes back: the shelf page shows the float
        ReflectionHelpers.callInstanceMethod(Activity.class, shelf, "performPause");
        ReflectionHelpers.callInstanceMethod(Activity.class, shelf, "performResume",
                ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(String.class, "back"));
        // Focus is handed over again by hand, as after the start.
        shelf.onWindowFocusChanged(true);
        Launcher.run(shelf, 4000, null);

        BookShelfFragment page = null;
        // The float lives on the BookShelfFragment among the child fragments of the top
        // MainTabFragment.
        for (android.support.v4.app.Fragment f : ((MainTabFragment) shelf.getCoverFragmentManager().getTopFragment())
                .getChildFragmentManager().getFragments()) {
            if (f instanceof BookShelfFragment) page = (BookShelfFragment) f;
        }
        assertNotNull(page.mFloatView);
        assertEquals(1, launchReports()); // the return reports and fetches nothing again
        assertEquals(1, server.requests("/api/global_dialog").size());
        assertTrue(page.mFloatView.isShown());
    }

    /**
     * Counts POST requests to sys_init whose datapoint parameter contains "launch"; GETs and other
     * datapoints are ignored.
     */
    private int launchReports() {
        int n = 0;
        for (StandInServer.Request r : server.requests("/api/sys_init")) {
            if ("POST".equals(r.method) && r.param("datapoint").contains("launch")) n++;
        }
        return n;
    }

    /** The manager is one for the process: the next test's shelf must not find this test's float. */
    @After
    public void forgetTheDialogs() throws Exception {
        // Sets the private floatDialogs field to null through reflection.
        java.lang.reflect.Field floats = GlobalDialogMgr.class.getDeclaredField("floatDialogs");
        floats.setAccessible(true);
        floats.set(GlobalDialogMgr.getInstance(), null);
    }
}
