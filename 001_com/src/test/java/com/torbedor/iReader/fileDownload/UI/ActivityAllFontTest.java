/*
 * Drives the font manager screen under Robolectric against a StandInServer. One test answers the
 * download-list path with a single type-1 font. It checks that a type-1 request was sent and that
 * the first list in the view pager shows the font's name. The other test saves state with the
 * second pager page selected, recreates the activity from that state and checks that a type-1
 * request is sent again. Both tests alternate main-looper time with real sleeps, because requests
 * and answers travel on other threads and their results reach the screen through the main thread.
 */
package com.torbedor.iReader.fileDownload.UI;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.vellelor.xincao.likan.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The font manager lists the fonts that the server offers for download (Chinese tab: type 1). */
@RunWith(RobolectricTestRunner.class)
public class ActivityAllFontTest {

    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void serverFontsAreListed() throws Exception {
        server.answer("/api/file_download_list", "{\"Result\":[{\"Type\":1,\"ShowName\":\"方正楷体\",\"FileName\":\"fzkt.ttf\","
                + "\"DownloadUrl\":\"" + server.base() + "/font/fzkt.ttf\",\"Size\":\"3M\"}]}");
        ActivityAllFont fonts = Robolectric.buildActivity(ActivityAllFont.class).setup().get();
        // Runs the tasks that start-up posted to the main looper, so the lists begin loading
        // before the polling starts.
        idle(200);
        boolean chineseAsked = false; // other lists (type 7: apps) may ask the same path
        // Polls for about five seconds; any request with type 1 on the shared path counts,
        // whatever other lists also asked.
        for (int i = 0; i < 250 && !chineseAsked; i++) {
            Thread.sleep(20);
            for (StandInServer.Request request : server.requests("/api/file_download_list")) {
                chineseAsked |= "1".equals(request.param("type"));
            }
        }
        assertTrue(chineseAsked);

        List<String> names = new ArrayList<>();
        // Up to 100 rounds of 50 ms looper time; the names are collected afresh each round from
        // whatever the adapter holds then, so entries from an earlier round never linger.
        for (int i = 0; i < 100 && !names.contains("方正楷体"); i++) {
            idle(50);
            names.clear();
            // A null result, before the pager has built its pages, leaves the names empty for this
            // round and the loop tries again.
            ListView chinese = firstList(fonts.findViewById(R.id.fm_view_pager));
            for (int j = 0; chinese != null && j < chinese.getAdapter().getCount(); j++) {
                names.add(((FileDownloadInfor) chinese.getAdapter().getItem(j)).mShowName);
            }
        }
        assertTrue(names.toString(), names.contains("方正楷体"));
    }

    /** Opened again on the English tab (its state restored), the font manager still asks for the Chinese fonts. */
    @Test
    public void restoredEnglishTabStillListsChineseFonts() throws Exception {
        ActivityController<ActivityAllFont> first = Robolectric.buildActivity(ActivityAllFont.class).setup();
        idle(200);
        ((ViewPager) first.get().findViewById(R.id.fm_view_pager)).setCurrentItem(1, false);
        Bundle state = new Bundle();
        first.saveInstanceState(state).pause().stop().destroy();
        // Clears the recorded requests, so any type-1 request found afterwards was sent by the
        // recreated activity.
        server.reset();

        Robolectric.buildActivity(ActivityAllFont.class).setup(state);
        idle(200);
        boolean chineseAsked = false;
        for (int i = 0; i < 250 && !chineseAsked; i++) {
            Thread.sleep(20);
            for (StandInServer.Request request : server.requests("/api/file_download_list")) {
                chineseAsked |= "1".equals(request.param("type"));
            }
        }
        assertTrue(chineseAsked);
    }

    /**
     * Searches depth-first and returns the first ListView it meets, or null when the tree has
     * none.
     */
    private static ListView firstList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = firstList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Advances Robolectric's main-looper clock by the given time and runs the tasks that fall due.
     * It then sleeps 20 ms of real time so background threads can move on.
     */
    private static void idle(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(20);
    }
}
