package com.torbedor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J113: the about page shows the installed version, dials the hotline and opens the network diagnosis. */
@RunWith(RobolectricTestRunner.class)
public class ActivityAboutTest {

    @Test
    public void aboutShowsVersionAndOpensDiagnosis() throws Exception {
        ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class).setup().get();
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        String shown = ((TextView) about.findViewById(R.id.aboutVersion)).getText().toString();
        assertTrue(shown, shown.startsWith(about.getString(R.string.about_version) + "：" + version + " ("));

        about.findViewById(R.id.about_service_hotline).performClick();
        Intent dial = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + about.getString(R.string.about_telphone), dial.getDataString());

        about.findViewById(R.id.about_network_diagnose).performClick();
        assertEquals(NetworkDiagnoseActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }
}
