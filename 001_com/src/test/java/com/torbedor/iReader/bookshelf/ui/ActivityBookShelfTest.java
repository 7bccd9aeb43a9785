/*
 * Presses Back on the shelf activity to check the exit toast, the one-second window and the exit,
 * which goes through a new intent to the shelf. The second test starts the whole app from
 * Launcher, past the consent screen, and serves free_get and free_set from StandInServer. It turns
 * free mode on from the exit dialog and checks that Back still shows the exit toast. FreeControl's
 * singleton lives for the process, so forgetFreeMode runs after every test and once before the
 * second test. It drops the singleton's cached data and preference fields through reflection.
 */
package com.torbedor.iReader.bookshelf.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.free.FreeConstant;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.sign.DigestLayoutTest;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.xincao.likan.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The main screen leaves on a second back press within a second of the first (the shelf finishes);
 * with no ad or reward video to offer, no exit dialog comes between.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityBookShelfTest {

    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void secondBackWithinASecondExits() {
        ActivityController<ActivityBookShelf> c = Robolectric.buildActivity(ActivityBookShelf.class, new Intent()).setup();
        ActivityBookShelf shelf = c.get();
        // 500 ms of idle lets startup callbacks run, so APP's current activity is the shelf.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(shelf, APP.getCurrActivity());
        String exitHint = shelf.getString(R.string.app_exist);
        // Reset so the toast counts below start at zero and leave out any toasts shown at startup.
        ShadowToast.reset();

        back(shelf);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(exitHint, toastText());
        assertEquals(shelf, APP.getCurrActivity());
        // 1100 ms passes the one-second window, so the next Back counts as a first press again: a
        // second toast, no exit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); // too late: starts over
        back(shelf);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(shelf, APP.getCurrActivity());

        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ; // what the start opened
        back(shelf);
        // the exit goes to the shelf as the system delivers it (CLEAR_TOP to the running shelf), which finishes
        Intent exit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityBookShelf.class.getName(), exit.getComponent().getClassName());
        // Back alone does not finish the shelf. It finishes only when the exit intent is delivered
        // through newIntent.
        assertFalse(shelf.isFinishing());
        c.newIntent(exit);
        assertTrue(shelf.isFinishing());
    }

    /** Back, "Turn on free mode" in the exit dialog, then Back on the shelf shows the exit toast again. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void backAfterTurningOnFreeModeStillLeaves() throws Exception {
        // free_get reports status 0 with no remaining time, and free_set answers status 1.
        server.answer("/api/free_get", "{\"code\":0,\"body\":{\"status\":0,\"remainingTime\":0}}");
        server.answer("/api/free_set", "{\"code\":0,\"body\":{\"status\":1}}");
        // a user who may turn the free mode on, as the app stored it earlier
        RuntimeEnvironment.getApplication().getSharedPreferences("com.torbedor.iReader.SharedPreferences", 0).edit().putInt("current_free_mode", 0).commit();
        // Clears FreeControl's cached fields so they do not hide the preference just written.
        forgetFreeMode();
        Launcher.grantManifestPermissions();
        // Launcher.run drives the app for up to 20000 ms, passing the consent text, until an
        // ActivityBookShelf shows.
        ActivityBookShelf shelf = (ActivityBookShelf) Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        FreeControl.getInstance().requestGetFree(null); // the free mode's offer, as the store's plugin asks it (PluginRely.switchFreeMode)
        // Polls up to 100 times, 50 ms each, until the free_get answer is cached.
        for (int i = 0; i < 100 && FreeControl.getInstance().getFreeData() == null; i++) Launcher.run(shelf, 50, null);

        back(shelf);
        // 300 ms lets the exit dialog appear before it is read.
        Launcher.run(shelf, 300, null);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        View turnOn = exit.findViewById(R.id.open_free_bt);
        // The button must have a size of at least 24 px each way, so that the touch lands on a
        // real area.
        assertTrue(turnOn.getWidth() >= 24 && turnOn.getHeight() >= 24);
        DigestLayoutTest.touch(turnOn);
        // Up to 200 rounds of 100 ms, until free mode is on and the top cover fragment is a
        // MainTabFragment again.
        for (int i = 0; i < 200 && !(FreeControl.getInstance().isCurrentFreeMode()
                && shelf.getCoverFragmentManager().getTopFragment() instanceof MainTabFragment); i++) {
            Launcher.run(shelf, 100, null);
        }
        assertTrue(FreeControl.getInstance().isCurrentFreeMode());
        ShadowToast.reset();
        back(shelf);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(shelf.getString(R.string.app_exist), toastText());
    }

    /** The free-mode store is one for the process: the next test starts from a fee user's. */
    @After
    public void forgetFreeMode() {
        // changeMode runs only when free mode is on. The reflective writes then clear the cached
        // free data and set both preference fields to -1.
        if (FreeControl.getInstance().isCurrentFreeMode()) FreeControl.getInstance().changeMode(FreeConstant.FEE_USER);
        Object store = ReflectionHelpers.getField(FreeControl.getInstance(), "mDataRepository");
        ReflectionHelpers.setField(store, "freeData", null);
        ReflectionHelpers.setField(ReflectionHelpers.getField(store, "prefStore"), "currentFreeMode", -1);
        ReflectionHelpers.setField(ReflectionHelpers.getField(store, "prefStore"), "freeMode", -1);
    }

    /** The Back key, pressed and released. */
    private static void back(ActivityBookShelf shelf) {
        // Sends both the down and the up event, so the key reaches the activity as one full press.
        shelf.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shelf.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static String toastText() {
        // Takes the first child of the toast's view as a TextView, so this depends on the toast
        // layout putting its text first.
        return ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0)).getText().toString();
    }
}
