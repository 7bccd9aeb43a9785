/*
 * Runs the app lock's forgot-password path end to end. A text book is put on the shelf, the lock
 * is turned on with a stored pattern, and the application is recreated. The screen-off broadcast
 * then brings the lock screen, Forgot password opens a grid of titles, and touching the shelf's
 * book returns to the lock screen and goes on to setting a new pattern. Touches go through the
 * window as on a device, and assertOnScreen checks that views lie fully inside the window. After
 * the test, the lock state and receivers are cleared and the shelf book is deleted by path.
 */
package com.torbedor.iReader.ui.activity;

import static com.torbedor.iReader.sign.DigestLayoutTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookShelfQuery;
import com.torbedor.iReader.bookshelf.ui.Shelf;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.ui.view.LocusPassWordView;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.xincao.likan.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * With the app lock on, the lock screen that comes when the screen goes off; "Forgot password?" by
 * finger opens a three-column grid of titles, and a finger on the shelf's book leads on to a new pattern.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppLockForgetPasswordTest {

    /**
     * The book file in the app's files folder; its path is also the key used to delete it from the
     * database after the test.
     */
    private final File key = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Lock Key.txt");

    @After
    public void unlock() {
        // Reuses AppLockTest's teardown, so both tests leave the same global state: lock off, no
        // pattern, receivers unregistered.
        new AppLockTest().unlock();
        DBAdapter.getInstance().deleteBook(key.getPath());
    }

    /** A finger drawn through the grid points (0-8) of the pattern view as the screen lays it out. */
    private static void draw(LocusPassWordView view, int... points) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Cells are a third of the shorter side, and the grid is centred along the longer one: in
        // a 900 x 1200 view the cell is 300, the grid starts 150 down, and point 7 lands at (450,
        // 150 + 750 = 900) within the view.
        float cell = Math.min(view.getWidth(), view.getHeight()) / 3f;
        View window = view.getRootView();
        long t = SystemClock.uptimeMillis();
        float x = 0, y = 0;
        for (int i = 0; i < points.length; i++) {
            x = at[0] + (view.getWidth() - 3 * cell) / 2 + cell * (points[i] % 3 + 0.5f);
            y = at[1] + (view.getHeight() - 3 * cell) / 2 + cell * (points[i] / 3 + 0.5f);
            // All events share one time; the first point is the down, and every later point is a
            // move.
            window.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The up comes at the last point, ending the pattern, and Shelf.idle then gives the screen
        // 300 ms to react.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        Shelf.idle(300);
    }

    private static void assertOnScreen(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        // The view's bottom edge must not pass the window's height; if it does, the message shows
        // the view's top and height.
        assertTrue(at[1] + " " + view.getHeight(), at[1] + view.getHeight() <= view.getRootView().getHeight());
    }

    @Test
    public void theShelfsBookUnlocks() throws Exception {
        Shelf.put(key, "A key.".getBytes("UTF-8"), null);
        ConfigMgr.getInstance().getGeneralConfig().changeAppLockPassword("0125");
        ConfigMgr.getInstance().getGeneralConfig().changeAppLockSwitch(true);
        ((IreaderApplication) RuntimeEnvironment.getApplication()).onCreate();   // the app starts with the lock on
        Launcher.grantManifestPermissions();
        Activity shelf = Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Screen-off must bring the lock screen over the shelf within 3000 ms.
        AppLockActivity lock = (AppLockActivity) Launcher.run(shelf, 3000, AppLockActivity.class);

        touch(lock.findViewById(R.id.forgetPassword));
        Activity forget = Launcher.run(lock, 3000, AppLockForgetPasswordActivity.class);
        Launcher.run(forget, 600, null);   // the grid gets its titles after 300 ms
        GridView grid = forget.findViewById(R.id.forget_password_gridview);
        // Nine titles in three columns make three full rows.
        assertEquals(3, grid.getNumColumns());
        assertEquals(9, grid.getChildCount());
        // The last cell must fit inside the window, so the grid's bottom row is not cut off at
        // this screen size.
        assertOnScreen(grid.getChildAt(8));
        List<String> onShelf = new ArrayList<>();
        // The loop below keeps the last grid cell whose title is among the shelf's visible book
        // names.
        Cursor books = new BookShelfQuery().queryVisibleBooks();
        while (books.moveToNext()) onShelf.add(books.getString(books.getColumnIndex("name")));
        books.close();
        View book = null;
        for (int i = 0; i < 9; i++) {
            if (onShelf.contains(((TextView) grid.getChildAt(i).findViewById(R.id.forget_password_textview)).getText().toString())) {
                book = grid.getChildAt(i);
            }
        }
        assertNotNull(book);
        touch(book);

        // back to the lock screen below, this screen cleared off it, as the system does for these flags
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AppLockActivity.class.getName(), back.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        // Masking checks that both flags are set while allowing any others.
        assertEquals(flags, back.getFlags() & flags);
        // The forget screen is finished first, so the lock screen is on top when it is handed the
        // intent.
        forget.finish();
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(lock, back);
        // On the new intent the lock screen closes itself, and the set-pattern screen must follow
        // within 3000 ms.
        assertTrue(lock.isFinishing());
        Activity set = Launcher.run(lock, 3000, AppLockSetPasswordActivity.class);

        LocusPassWordView pattern = set.findViewById(R.id.mLocusPassWordView);
        // First draw of the new pattern through points 2, 4, 6 and 7; one draw stores nothing, and
        // the remind line asks for the pattern again.
        draw(pattern, 2, 4, 6, 7);
        TextView remind = set.findViewById(R.id.tv_locus_remind);
        assertEquals(set.getString(R.string.app_lock_resetpassword), remind.getText().toString());
        assertOnScreen(remind);
        assertOnScreen(set.findViewById(R.id.tv_reset_password));
        // The matching second draw stores the points as the digit string 2467, unlocks the app and
        // closes the screen.
        draw(pattern, 2, 4, 6, 7);
        assertEquals("2467", ConfigMgr.getInstance().getGeneralConfig().mAppLockPassword);
        assertFalse(APP.appIsLock);
        assertTrue(set.isFinishing());
    }
}
