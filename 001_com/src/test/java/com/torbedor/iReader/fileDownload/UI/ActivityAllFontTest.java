package com.torbedor.iReader.fileDownload.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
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

/** J66: the font manager lists the fonts that the server offers for download (Chinese tab: type 1). */
@RunWith(RobolectricTestRunner.class)
public class ActivityAllFontTest {

    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void serverFontsAreListed() throws Exception {
        server.answer("/api/file_download_list", "{\"Result\":[{\"Type\":1,\"ShowName\":\"方正楷体\",\"FileName\":\"fzkt.ttf\","
                + "\"DownloadUrl\":\"" + server.base() + "/font/fzkt.ttf\",\"Size\":\"3M\"}]}");
        ActivityAllFont fonts = Robolectric.buildActivity(ActivityAllFont.class).setup().get();
        idle(200);
        assertEquals("1", server.awaitRequest("/api/file_download_list", 5000).param("type"));

        List<String> names = new ArrayList<>();
        for (int i = 0; i < 100 && !names.contains("方正楷体"); i++) {
            idle(50);
            names.clear();
            ListView chinese = firstList(fonts.findViewById(R.id.fm_view_pager));
            for (int j = 0; chinese != null && j < chinese.getAdapter().getCount(); j++) {
                names.add(((FileDownloadInfor) chinese.getAdapter().getItem(j)).mShowName);
            }
        }
        assertTrue(names.toString(), names.contains("方正楷体"));
    }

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

    private static void idle(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(20);
    }
}
