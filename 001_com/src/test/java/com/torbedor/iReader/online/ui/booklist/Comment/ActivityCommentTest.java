/*
 * Checks that a tap on a book list's comment count opens the comment screen for that list. The
 * detail screen is opened through BookListNavigator and the intent it starts. The comment screen
 * is then built from the intent the detail screen starts, and it must ask the server for list 7's
 * comments and show the comment's text and author. The server's answers are registered first,
 * because each screen asks as soon as it is created.
 */
package com.torbedor.iReader.online.ui.booklist.Comment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.torbedor.iReader.Entrance.BookListNavigator;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.bookshelf.ui.Shelf;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.xincao.likan.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A tap on a book list's comment count opens its comments, as the server lists them. */
@RunWith(RobolectricTestRunner.class)
public class ActivityCommentTest {

    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void detailOpensComments() throws Exception {
        // comment_num 1 gives the count view something to show; can_add "no" and the empty books
        // keep the detail screen simple.
        server.answer("/api/booklist_detail_php", "{\"msg\":\"OK\",\"body\":{\"id\":\"7\",\"name\":\"科幻精选\",\"comment_num\":1,"
                + "\"can_add\":\"no\",\"tags\":[],\"books\":[],\"addition_books\":{\"total\":0,\"addition_books\":[]}}}");
        server.answer("/api/comment_list", "{\"msg\":\"OK\",\"body\":{\"count\":1,\"list\":"
                + "[{\"id\":\"31\",\"user_nick\":\"读者乙\",\"content\":\"第二本最好看\",\"reply\":2,\"agree\":5}]}}");
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        BookListNavigator.startOnline(from, "7");
        Activity detail = Robolectric.buildActivity(ActivityOnline.class, shadowOf(from).getNextStartedActivity()).setup().get();
        // The detail must have been fetched before running it; otherwise the count view may not be
        // filled yet.
        server.awaitRequest("/api/booklist_detail_php", 5000);
        Launcher.run(detail, 1000, null);

        // Shelf.tap puts a finger on the count view rather than calling performClick.
        Shelf.tap(detail.findViewById(R.id.booklist_comment_num_tv));
        Intent opened = shadowOf(detail).getNextStartedActivity();
        assertEquals(ActivityComment.class.getName(), opened.getComponent().getClassName());
        Activity comments = Robolectric.buildActivity(ActivityComment.class, opened).setup().get();
        // The comment request must carry the same list id, "7", that the detail screen was opened
        // with.
        assertEquals("7", server.awaitRequest("/api/comment_list", 5000).param("booklist_id"));
        Launcher.run(comments, 1000, null);
        // The first assertion prints every text on the screen when it fails, to show what was
        // drawn instead.
        assertTrue(Launcher.texts(comments).toString(), Launcher.texts(comments).contains("第二本最好看"));
        assertTrue(Launcher.texts(comments).contains("读者乙"));
    }
}
