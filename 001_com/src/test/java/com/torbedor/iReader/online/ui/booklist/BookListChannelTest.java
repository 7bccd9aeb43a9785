/*
 * Checks the BookListChannel command end to end. The page sends the command, the channel screen is
 * built from the intent it starts, the server's classes and lists are shown, and a tap on a row
 * opens ActivityOnline with that list's id. A second test lays a BookListItemTextView out only 30
 * px wide and draws it with native graphics; the test passes when drawing does not throw.
 */
package com.torbedor.iReader.online.ui.booklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.xincao.likan.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The page's BookListChannel command opens the channel, which lists the server's book lists; a tap opens one. */
@RunWith(RobolectricTestRunner.class)
public class BookListChannelTest {

    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void channelListsAndOpensBookLists() throws Exception {
        // One class holding two lists, with ids 7 and 8.
        server.answer("/api/booklist_channel", "{\"body\":[{\"id\":\"3\",\"class_name\":\"热门书单\",\"has_more\":\"no\",\"size\":2,"
                + "\"booklist_info\":{\"total\":2,\"book_lists\":["
                + "{\"id\":\"7\",\"name\":\"科幻精选\",\"user_nick\":\"读者甲\",\"count\":10,\"tags\":[\"科幻\"]},"
                + "{\"id\":\"8\",\"name\":\"武侠经典\",\"user_nick\":\"读者乙\",\"count\":5,\"tags\":[]}]}}]}");
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        APP.setCurrActivity(page);
        // The command has no Data; the channel screen loads everything from the server.
        new JavascriptAction().do_command("{\"Enable\":\"booklist\",\"Action\":\"BookListChannel\"}");
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(ActivityBookListChannel.class.getName(), opened.getComponent().getClassName());

        // The server answer above is registered before setup because the channel asks for its
        // lists as it is created.
        Activity channel = Robolectric.buildActivity(ActivityBookListChannel.class, opened).setup().get();
        assertNotNull(server.awaitRequest("/api/booklist_channel", 5000));
        Launcher.run(channel, 1000, null);
        assertTrue(Launcher.texts(channel).toString(), Launcher.texts(channel).contains("热门书单"));
        ListView list = (ListView) channel.findViewById(R.id.booklist_channel_listview);
        assertTrue(list.getChildCount() >= 2);

        // The child at index 1 must map to the list with id 8, as the assertion on the detail
        // intent below shows.
        View row = list.getChildAt(1).findViewById(R.id.booklist_bottom_ll);
        // The row is required to be shown and to have a size, so the click stands for a tap a user
        // could make.
        assertTrue(row.isShown() && row.getWidth() > 0 && row.getHeight() > 0);
        row.performClick();
        Intent detail = shadowOf(channel).getNextStartedActivity();
        assertEquals(ActivityOnline.class.getName(), detail.getComponent().getClassName());
        assertEquals("8", detail.getStringExtra("bookListId"));
    }

    /** A row narrower than its texts still draws them. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void narrowRowStillDraws() {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        BookListItemTextView row = new BookListItemTextView(page);
        row.setText("科幻精选", "读者甲", "标签：科幻", "十本好看的科幻", "10本", "LV3", "2", "1");
        // The width is fixed at 30 px and the height is left unspecified, so the view picks its
        // own height for texts that do not fit.
        row.measure(View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, 30, row.getMeasuredHeight());
        // The bitmap height is at least 1 because Bitmap.createBitmap rejects a height of 0, which
        // the measured height could be.
        row.draw(new Canvas(Bitmap.createBitmap(30, Math.max(1, row.getMeasuredHeight()), Bitmap.Config.ARGB_8888)));
    }
}
