/*
 * Launches the app as the launcher would, agrees on a first run, and prints the activity that
 * comes up with its visible texts; it asserts nothing.
 */
package com.vellelor.iReader.ui.activity;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): the host launches the manifest's launcher intent, a first-run user
 * agrees to the user agreement, and the screen that comes up is printed: its activity and the texts
 * of its visible views. Not a test; surefire runs it only when asked for (-Dtest=Start).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Launcher.grantManifestPermissions();
        // Passes null as the target class, with a 6000 ms limit, so whichever screen the launch
        // settles on is printed.
        Activity screen = Launcher.run(Launcher.launch(), 6000, null, "我已阅读并同意");
        System.out.println("screen: " + screen.getClass().getName());
        for (String text : Launcher.texts(screen)) {
            System.out.println("  " + text);
        }
    }
}
