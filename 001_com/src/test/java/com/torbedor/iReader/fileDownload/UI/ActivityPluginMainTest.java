/*
 * Feeds a slide config to RemoteConfigHandler as event 8, opens the plugin manager and checks that
 * the offered plugin is listed behind a header row. The first test taps the plugin and confirms
 * the prompt with the first label of the alert_voice_btn_d array. It then waits for exactly one
 * request for the plugin's zip. The second test taps a plugin whose version is empty and checks
 * that the activity is not finishing. The @After hook empties the SlideManager instance, which
 * would otherwise carry this config into later tests.
 */
package com.torbedor.iReader.fileDownload.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.Slide.SlideManager;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.bookshelf.manager.RemoteConfigHandler;
import com.torbedor.iReader.tools.Util;
import com.vellelor.xincao.likan.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The plugins that the server's slide config offers are listed in the plugin manager, and a
 * tap downloads the plugin from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityPluginMainTest {

    @Rule
    public StandInServer server = new StandInServer();

    @After
    public void clearSlides() {
        SlideManager.getInstance().applySlides(null);
    }

    @Test
    public void offeredPluginIsDownloaded() throws Exception {
        // Reports external storage as mounted and gives the root file system free blocks, so any
        // storage check on the download path sees room.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats("/", 100000, 50000, 50000);
        // The answer is 4096 zero bytes; only the request is counted, not what the zip holds.
        server.answer("/plugin/pluginwebdiff_pdf.zip", 200, new byte[4096], "application/zip");
        // the server's slide config (event 8), as the message channel hands it to the shelf's handler
        new RemoteConfigHandler().handleEvent(8, 0, "", "", "[{\"Rows\":[{\"Type\":\"plugin\",\"Children\":[{\"Name\":"
                + "\"pluginwebdiff_pdf\",\"ShowName\":\"PDF阅读\",\"URL\":\"" + server.base() + "/plugin/pluginwebdiff_pdf.zip\","
                + "\"Version\":\"1.0\"}]}]}]");

        ActivityPluginMain plugins = Robolectric.buildActivity(ActivityPluginMain.class).setup().get();
        idle(200);
        ListView list = (ListView) plugins.findViewById(R.id.plugin_main_list);
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());                          // the spacer header and the plugin
        // Builds the plugin's row straight from the adapter at position 1, past the header, with
        // no layout of the list.
        View row = adapter.getView(1, null, list);
        assertEquals("PDF阅读", ((TextView) row.findViewById(R.id.download_item_Name)).getText().toString());

        // Clears Util's recorded last click time, so the tap that follows is not measured against
        // a click from an earlier test.
        Util.resetLastClickTime();
        row.performClick();
        idle(200);
        // not on Wi-Fi: the app asks first, and the user downloads this time
        View once = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                plugins.getResources().getStringArray(R.array.alert_voice_btn_d)[0]);
        once.performClick();
        // Waits up to 100 rounds of 50 ms looper time for the download request to reach the
        // server.
        for (int i = 0; i < 100 && server.requests("/plugin/pluginwebdiff_pdf.zip").isEmpty(); i++) {
            idle(50);
        }
        assertEquals(1, server.requests("/plugin/pluginwebdiff_pdf.zip").size());
    }

    /** A tap on a plugin whose version the server left empty does not crash the plugin manager. */
    @Test
    public void pluginWithoutVersionTakesATap() throws Exception {
        new RemoteConfigHandler().handleEvent(8, 0, "", "", "[{\"Rows\":[{\"Type\":\"plugin\",\"Children\":[{\"Name\":"
                + "\"plugin_later\",\"ShowName\":\"以后的插件\",\"URL\":\"" + server.base() + "/plugin/plugin_later.zip\","
                + "\"Version\":\"\"}]}]}]");

        ActivityPluginMain plugins = Robolectric.buildActivity(ActivityPluginMain.class).setup().get();
        idle(200);
        ListView list = (ListView) plugins.findViewById(R.id.plugin_main_list);
        Util.resetLastClickTime();
        // The tap is followed by nothing else; the test only needs the activity to survive it.
        list.getAdapter().getView(1, null, list).performClick();
        idle(200);
        assertFalse(plugins.isFinishing());
    }

    /**
     * Searches depth-first for a TextView whose characters equal the text and returns null when
     * none does.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Advances the main-looper clock and runs due tasks, then sleeps 20 ms of real time for the
     * background threads.
     */
    private static void idle(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(20);
    }
}
