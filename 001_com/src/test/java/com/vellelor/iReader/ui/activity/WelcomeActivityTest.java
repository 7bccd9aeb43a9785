/*
 * Checks the launch path from the splash to the bookshelf, and that a splash paused before its
 * jump does not run its startup work a second time. Both tests watch Robolectric's record of
 * started activities and services rather than the screen.
 */
package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.nocket.service.NocketService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The launcher intent starts the splash, which, once the user agrees, goes on to the bookshelf. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void launcherGoesToTheBookshelf() throws Exception {
        // The tests rely on the manifest's IreaderApplication being the running application, so
        // that is checked first.
        assertTrue(RuntimeEnvironment.getApplication() instanceof IreaderApplication);
        Launcher.grantManifestPermissions();
        Activity splash = Launcher.launch();
        assertTrue(splash instanceof WelcomeActivity);

        // The shelf must be the class of the returned activity, must mark itself created, and must
        // be what APP reports as current.
        Activity shelf = Launcher.run(splash, 20000, ActivityBookShelf.class, "我已阅读并同意");
        assertEquals(ActivityBookShelf.class, shelf.getClass());
        assertTrue(ActivityBookShelf.isBookShelfCreated);
        assertEquals(shelf, APP.getCurrActivity());
    }

    @Test
    public void splashLeftAndOpenedAgainInitsOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Launcher.grantManifestPermissions();
        // Clears earlier services so that only starts caused by this test are seen.
        shadowOf(app).clearStartedServices();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, WelcomeActivity.class);
        ActivityController<WelcomeActivity> splash = Robolectric.buildActivity(WelcomeActivity.class, main).setup();
        tap("我已阅读并同意");
        // The user leaves the splash before it jumps, and the init started by the agreement finishes.
        splash.pause().stop();
        assertNotNull(awaitNocketStart(app, 10000));

        splash.restart().resume();
        Intent next = null;
        // Up to 50 × 100 ms of looper time for the resumed splash to start its next screen.
        for (int i = 0; i < 50 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(ActivityBookShelf.class.getName(), next.getComponent().getClassName());
        // A second NocketService start within 1 s would mean the init ran again on resume.
        assertEquals(null, awaitNocketStart(app, 1000));
    }

    /**
     * Drains the queue of started services, skipping any but NocketService, and sleeps 20 ms only
     * when the queue is empty; it returns null when the time runs out.
     */
    private static Intent awaitNocketStart(Application app, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null && NocketService.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
            if (started == null) {
                Thread.sleep(20);
            }
        } while (System.currentTimeMillis() < end);
        return null;
    }

    private static void tap(String text) {
        // Idles 200 ms so the agreement dialog can show; if no dialog is showing or no view has
        // the text, nothing is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View button = Launcher.find(dialog.getWindow().getDecorView(), text);
            if (button != null) {
                button.performClick();
            }
        }
    }
}
