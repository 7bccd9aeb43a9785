package com.torbedor.iReader.setting.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.preference.TwoStatePreference;
import android.widget.TextView;

import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.message.MeTab;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.xincao.likan.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Settings from the Me tab: the update check, the message notification switches kept on the server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFromMeTabTest {

    @Rule
    public MeTab me = new MeTab();

    @Rule
    public StandInServer server = new StandInServer();

    /** "check update" asks the server; its answer of a newer version shows the update dialog. */
    @Test
    public void checkUpdateShowsTheServersVersion() throws Exception {
        server.answer("/api/version", "{\"VesionId\":\"9.9.9\",\"FileName\":\"ireader_999.apk\",\"UpdateUrl\":\""
                + server.base() + "/apk/ireader_999.apk\",\"Updateinfo\":[\"新的书架\"],\"PackageSize\":\"12M\"}");
        Activity settings = MeTab.settings();
        // Preferences are tapped by their key resource, not by position, so reordering the screen
        // does not break the test.
        MeTab.tap(settings, R.string.setting_key_my_check_update);
        assertNotNull(server.awaitRequest("/api/version", 5000));
        // Seeing the request only proves it was sent; the extra 1000 ms lets the answer be handled
        // and the dialog be shown before ShadowDialog is asked for it.
        Launcher.run(settings, 1000, null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        String title = ((TextView) dialog.findViewById(R.id.soft_update_title_version)).getText().toString();
        assertTrue(title, title.contains("9.9.9"));
    }

    /** The author-push switch shows the server's state and sends a change to it. */
    @Test
    public void authorPushSwitchFollowsTheServer() throws Exception {
        // Both privacy answers are registered before anything opens: the read answers closed, and
        // the write answers a changed state.
        server.answer("/zyuc/api/homepage/home/privacy", "{\"code\":0,\"body\":{\"author_notice\":\"closed\"}}");
        server.answer("/zyuc/api/homepage/home/setprivacy", "{\"code\":0,\"body\":{\"author_notice\":\"1\"}}");
        MeTab.signIn("reader8");
        Activity settings = MeTab.settings();
        Activity notices = MeTab.tap(settings, R.string.setting_key_my_notification);
        assertTrue(notices instanceof ActivityMessageNotification);
        assertNotNull(server.awaitRequest("/zyuc/api/homepage/home/privacy", 5000));
        Launcher.run(notices, 500, null);
        // The switch is found through the fragment placed in R.id.activity_setting, by the same
        // key string that the tap below uses.
        TwoStatePreference author = (TwoStatePreference) ((FragmentMessageNotification) notices.getFragmentManager()
                .findFragmentById(R.id.activity_setting)).findPreference(notices.getString(R.string.setting_key_author_notification));
        // closed from the server must show as an unchecked switch.
        assertFalse(author.isChecked());

        MeTab.tap(notices, R.string.setting_key_author_notification);
        StandInServer.Request set = server.awaitRequest("/zyuc/api/homepage/home/setprivacy", 5000);
        // Turning the switch on sends kinds 4 with status open; only after that answer and 500 ms
        // more is the switch expected to read as checked.
        assertEquals("4", set.param("kinds"));
        assertEquals("open", set.param("status"));
        Launcher.run(notices, 500, null);
        assertTrue(author.isChecked());
    }
}
