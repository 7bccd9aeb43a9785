package com.torbedor.iReader.online.ui.booklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.online.JavascriptAction;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.xincao.likan.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The page's BookListSearch command opens the channel on its tags; a tag from the server
 * opens the lists that carry it.
 */
@RunWith(RobolectricTestRunner.class)
public class BookListSearchTest {

    @Rule
    public StandInServer server = new StandInServer();

    /**
     * Walks the tree depth-first, children in index order, and returns the first TextView whose
     * whole text equals the given one, so "武侠" never matches "武侠小说". Returns null when nothing
     * matches; MyBookListTest also uses it.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void tagSearchFindsLists() throws Exception {
        server.answer("/api/booklist_channel", "{\"body\":[]}");
        // One tag group holding two values; the test later looks for the second one, "武侠", so it
        // does not depend on the first value's place.
        server.answer("/api/booklist_search_tag", "{\"body\":[{\"name\":\"题材\",\"values\":[\"科幻\",\"武侠\"]}]}");
        server.answer("/api/booklist_tag_more", "{\"body\":{\"total\":1,\"book_lists\":"
                + "[{\"id\":\"9\",\"name\":\"江湖十书\",\"user_nick\":\"读者丙\",\"count\":10,\"tags\":[\"武侠\"]}]}}");
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        APP.setCurrActivity(page);
        // The command goes in as the same JSON a page sends; idling the main looper runs the work
        // it posted, so the started intent has been recorded when it is read.
        new JavascriptAction().do_command("{\"Enable\":\"booklist\",\"Action\":\"BookListSearch\"}");
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(page).getNextStartedActivity();
        ActivityBookListChannel channel = Robolectric.buildActivity(ActivityBookListChannel.class, opened).setup().get();
        Launcher.run(channel, 1000, null);
        BookListChannelLayout layout = (BookListChannelLayout) channel.findViewById(R.id.channel_layout);
        assertEquals(BookListChannelLayout.MODE_OPEN, layout.mode);

        // A click on this view is what sends the tag request; awaitRequest then waits up to 5000
        // ms for it and returns null if none comes.
        channel.findViewById(R.id.booklist_search_no_net).performClick();
        assertNotNull(server.awaitRequest("/api/booklist_search_tag", 5000));
        Launcher.run(channel, 500, null);
        View tag = find(channel.findViewById(R.id.booklist_channel_search_tags_ll), "武侠");
        assertNotNull(Launcher.texts(channel).toString(), tag);
        ((View) tag.getParent()).performClick();
        Intent more = shadowOf(channel).getNextStartedActivity();
        assertEquals(ActivityBookListChannelMore.class.getName(), more.getComponent().getClassName());

        Activity results = Robolectric.buildActivity(ActivityBookListChannelMore.class, more).setup().get();
        StandInServer.Request request = server.awaitRequest("/api/booklist_tag_more", 5000);
        // The results screen must ask for exactly the tapped tag.
        assertEquals("武侠", request.param("tag"));
        Launcher.run(results, 1000, null);
        ListView list = (ListView) results.findViewById(R.id.booklist_channel_more_listview);
        assertTrue(list.getChildCount() >= 1);
        list.getChildAt(0).performClick();
        // The list's id "9" from the tag_more answer must reach the opened list as its bookListId
        // extra.
        assertEquals("9", shadowOf(results).getNextStartedActivity().getStringExtra("bookListId"));
    }
}
