/*
 * Checks the about screen: its version line, its hotline and diagnosis rows, and the plug-in row
 * that only debug mode shows. The second test reaches the screen through settings, taps the
 * diagnosis page's system line eleven times, closes that page and then pauses and resumes the
 * about screen, after which the row must be visible. Debug state lives in static AppFlags fields,
 * so debugModeOff resets them after every test.
 */
package com.torbedor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.app.AppFlags;
import com.torbedor.iReader.message.MeTab;
import com.torbedor.iReader.ui.fragment.DgViewFragment;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.xincao.likan.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

/** The about page shows the installed version, dials the hotline and opens the network diagnosis; its debug row. */
@RunWith(RobolectricTestRunner.class)
public class ActivityAboutTest {

    @Rule
    public MeTab me = new MeTab();

    @Test
    public void aboutShowsVersionAndOpensDiagnosis() throws Exception {
        ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class).setup().get();
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        String shown = ((TextView) about.findViewById(R.id.aboutVersion)).getText().toString();
        // The line must start with the version label, a full-width colon, the installed
        // versionName and an opening parenthesis; what follows is not checked, and the shown text
        // is the failure message.
        assertTrue(shown, shown.startsWith(about.getString(R.string.about_version) + "：" + version + " ("));

        about.findViewById(R.id.about_service_hotline).performClick();
        Intent dial = shadowOf(about).getNextStartedActivity();
        // ACTION_DIAL only opens the dialler with the number filled in, so no call permission is
        // involved.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + about.getString(R.string.about_telphone), dial.getDataString());

        about.findViewById(R.id.about_network_diagnose).performClick();
        assertEquals(NetworkDiagnoseActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    /** In settings' about page, eleven quick taps on the diagnosis page's system line turn debug mode on; back on the about page its plug-in row opens the viewer. */
    @Test
    public void diagnosisTapsShowThePluginViewer() throws Exception {
        ActivityAbout about = (ActivityAbout) MeTab.tap(MeTab.settings(), R.string.setting_key_my_about);
        // The plug-in row starts hidden, before any taps.
        assertEquals(View.GONE, about.findViewById(R.id.about_dg_view).getVisibility());
        about.findViewById(R.id.about_network_diagnose).performClick();
        Activity page = Launcher.run(about, 1000, NetworkDiagnoseActivity.class);
        View system = page.findViewById(R.id.diagnose_tv_phone_os);
        // Exactly eleven clicks; the test shows only that this count turns debug mode on.
        for (int i = 0; i < 11; i++) {
            system.performClick();
        }
        page.finish();
        // Finishing the diagnosis page does not resume the about page under Robolectric, so the
        // instrumentation drives its pause and resume explicitly.
        Instrumentation host = ShadowInstrumentation.getInstrumentation();
        host.callActivityOnPause(about);
        host.callActivityOnResume(about);

        View pluginRow = about.findViewById(R.id.about_dg_view);
        assertEquals(View.VISIBLE, pluginRow.getVisibility());
        pluginRow.performClick();
        // The viewer arrives through posted work; idle runs it before the cover stack is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(about.getCoverFragmentManager().getTopFragment() instanceof DgViewFragment);
    }

    @After
    public void debugModeOff() {
        // Static flags outlive the test's activities, so without this reset the next test would
        // start in debug mode.
        AppFlags.debugMode = false;
        AppFlags.dgViewVisible = false;
    }
}
