/*
 * Reaches a book list's comments through real touches and checks two things done to one comment. A
 * finger on the comment opens its detail. A long press followed by Delete sends the delete and
 * closes the dialog. comments() builds the shared starting point: both server answers, the
 * signed-in list detail and a touch on its comment count. It then waits until the comment header
 * is drawn. The screen density is fixed so that touch coordinates and sizes match.
 */
package com.torbedor.iReader.online.ui.booklist.Comment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.bookshelf.ui.FolderPanelTest;
import com.torbedor.iReader.message.MeTab;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListAddBookTest;
import com.torbedor.iReader.tools.Util;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.iReader.ui.activity.ReadBookFromShelfTest;
import com.vellelor.xincao.likan.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** From the launcher, a store page's book list, its comments; a finger on a comment opens its detail. Delete closes its dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class CommentByFingerTest {

    @Rule
    public StandInServer server = new StandInServer();

    /**
     * Provides the signed-in state that comments() relies on through
     * ActivityBookListAddBookTest.bookListDetail.
     */
    @Rule
    public MeTab meTab = new MeTab();

    @Test
    public void fingerOnACommentOpensItsDetail() throws Exception {
        Activity comments = comments();
        // Clears the last-click time that Util keeps, so this touch is not taken as a repeat of
        // the touch made in comments().
        Util.resetLastClickTime();
        ReadBookFromShelfTest.touch(comments, comments.findViewById(R.id.comment_content_tv));
        // Waits up to 5000 ms for an ActivityCommentDetail to be started, and returns it.
        Activity opened = Launcher.run(comments, 5000, ActivityCommentDetail.class);
        assertEquals(ActivityCommentDetail.class, opened.getClass());
        assertEquals("31", opened.getIntent().getStringExtra("commentId"));
        // The detail screen must ask for comment "31", the id from the comment_list answer.
        assertEquals("31", server.awaitRequest("/api/comment_detail", 5000).param("cmnt_id"));
    }

    /** A long press on one's own comment, then Delete: the comment is deleted and its dialog closes. */
    @Test
    public void deleteClosesTheCommentsDialog() throws Exception {
        server.answer("/api/comment_do_detele", "{\"code\":0,\"msg\":\"OK\"}");
        Activity comments = comments();
        // Holding the touch for 1000 ms makes it a long press, which opens the dialog.
        FolderPanelTest.touch(comments, comments.findViewById(R.id.comment_detail_head_top_ll), 1000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // A 50 ms touch is a plain tap on the dialog's "Delete" text.
        FolderPanelTest.touch(dialog, ActivityBookListAddBookTest.withText(dialog.getWindow().getDecorView(), "Delete"), 50);
        assertEquals("31", server.awaitRequest("/api/comment_do_detele", 5000).param("cmnt_id"));
        assertFalse(dialog.isShowing());
    }

    /** From the launcher, signed in, a store page's book list and a tap on its comment count: its comments. */
    private Activity comments() throws Exception {
        server.answer("/api/booklist_detail_php", "{\"msg\":\"OK\",\"body\":{\"id\":\"7\",\"name\":\"科幻精选\",\"comment_num\":1,"
                + "\"can_add\":\"no\",\"tags\":[],\"books\":[],\"addition_books\":{\"total\":0,\"addition_books\":[]}}}");
        // Unlike ActivityCommentTest's answer, this comment also carries a user_name.
        server.answer("/api/comment_list", "{\"msg\":\"OK\",\"body\":{\"count\":1,\"list\":"
                + "[{\"id\":\"31\",\"user_name\":\"reader60\",\"user_nick\":\"读者乙\",\"content\":\"第二本最好看\",\"reply\":2,\"agree\":5}]}}");
        Activity detail = ActivityBookListAddBookTest.bookListDetail(server);
        ReadBookFromShelfTest.touch(detail, detail.findViewById(R.id.booklist_comment_num_tv));
        Activity comments = Launcher.run(detail, 5000, ActivityComment.class);
        assertNotNull(server.awaitRequest("/api/comment_list", 5000));
        // Polls in 100 ms steps, at most 50 times or about 5 seconds, until the header of the
        // first comment is laid out.
        for (int i = 0; i < 50 && comments.findViewById(R.id.comment_detail_head_top_ll) == null; i++) {
            Launcher.run(comments, 100, null);
        }
        return comments;
    }
}
