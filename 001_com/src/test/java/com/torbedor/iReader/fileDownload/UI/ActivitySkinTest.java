/*
 * Opens the skin screen against a StandInServer that answers the theme path with one type-2 skin.
 * It checks that the request asked for type 2 and waits for the list to hold the default skin plus
 * the server's skin. It then binds the second row and checks its title.
 */
package com.torbedor.iReader.fileDownload.UI;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.torbedor.iReader.app.StandInServer;
import com.vellelor.xincao.likan.R;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The skin screen lists the default skin and the skins that the server offers (type 2). */
@RunWith(RobolectricTestRunner.class)
public class ActivitySkinTest {

    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void serverSkinsAreListed() throws Exception {
        server.answer("/api/theme", "{\"Result\":[{\"Type\":2,\"ShowName\":\"夜空\",\"FileName\":\"night.zip\","
                + "\"DownloadUrl\":\"" + server.base() + "/skin/night.zip\",\"Category\":\"深色\"}]}");
        ActivitySkin skins = Robolectric.buildActivity(ActivitySkin.class).setup().get();
        RecyclerView list = skins.findViewById(R.id.recycler_list);
        idle(200);
        // awaitRequest waits up to 5000 ms for a request on the path, and its type parameter must
        // be "2".
        assertEquals("2", server.awaitRequest("/api/theme", 5000).param("type"));
        // Polls up to 100 rounds of 50 ms looper time until the server's skin joins the default
        // one.
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() < 2; i++) {
            idle(50);
        }
        assertEquals(2, list.getAdapter().getItemCount());          // the default skin, then the server's
        // Creates and binds the holder by hand, using the view type of position 1, so the row is
        // checked without laying out the list.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(1));
        list.getAdapter().bindViewHolder(row, 1);
        assertEquals("夜空", ((TextView) row.itemView.findViewById(R.id.tv_title)).getText().toString());
    }

    private static void idle(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(20);
    }
}
