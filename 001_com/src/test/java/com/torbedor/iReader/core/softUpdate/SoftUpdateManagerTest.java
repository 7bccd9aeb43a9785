package com.torbedor.iReader.core.softUpdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;

import com.torbedor.iReader.app.APP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J114: a server's update answer is kept and asks for the update dialog; the automatic check asks once a day unless forced. */
@RunWith(RobolectricTestRunner.class)
public class SoftUpdateManagerTest {

    private static final String ANSWER = "{\"VesionId\":\"900\",\"UpdateUrl\":\"http://localhost:8080/a.apk\","
            + "\"Updateinfo\":[\"new\"],\"PackageSize\":\"10\"";

    @Test
    public void updateAnswerAsksForTheDialogOnceADay() {
        Handler handler = APP.getCurrHandler();
        SoftUpdateManager.autoCheckUpdate();     // nothing stored yet: nothing to ask
        assertFalse(handler.hasMessages(1111113));
        SoftUpdateManager.parseUpdateInfo(ANSWER + "}", false);
        assertEquals("ireader_900.apk", SoftUpdateManager.getDownloadFilePath().replaceAll(".*/", ""));
        assertTrue(handler.hasMessages(1111113));
        handler.removeMessages(1111113);

        SoftUpdateManager.saveTipsTime();        // the dialog was shown today
        SoftUpdateManager.autoCheckUpdate();
        assertFalse(handler.hasMessages(1111113));
        SoftUpdateManager.parseUpdateInfo(ANSWER + ",\"Force\":true}", true);
        assertTrue(handler.hasMessages(1111113));
        handler.removeMessages(1111113);

        // an answer without a download address keeps nothing new; "ok" (up to date) asks for no update
        SoftUpdateManager.clearUpdateConfig();
        SoftUpdateManager.parseUpdateInfo("{\"VesionId\":\"901\"}", true);
        assertEquals("", SoftUpdateManager.getDownloadFilePath());
        SoftUpdateManager.parseUpdateInfo("ok", false);
        assertFalse(handler.hasMessages(1111113));
    }
}
