package com.torbedor.iReader.Entrance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.cloud3.ui.ActivityMyCloudNoteList;
import com.torbedor.iReader.cloud3.vo.NoteBook;
import com.torbedor.iReader.message.MeTab;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListChannelSearch;
import com.torbedor.iReader.tools.ZipExtractor;
import com.vellelor.xincao.likan.R;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A page's "cloudnote" command asks a signed-out reader to sign in before the cloud notes open; for a
 * signed-in reader it opens the list of books with notes that the server sends.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudNavigatorTest {

    @Rule
    public StandInServer server = new StandInServer();

    @Rule
    public MeTab meTab = new MeTab();   // signs the reader out after

    @Test
    public void signedOutReaderIsAskedToSignIn() {
        Account.getInstance().logoutWithCleanup(true);
        ActivityBookListChannelSearch host = Robolectric.buildActivity(ActivityBookListChannelSearch.class).setup().get();
        APP.setCurrActivity(host);
        new JavascriptAction().do_command("{\"Enable\":\"cloudnote\"}");
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertTrue(hasText(dialog.getWindow().getDecorView(), host.getString(R.string.cloud_bind_phone_msg)));
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void signedInReaderSeesTheBooksWithNotes() throws Exception {
        MeTab.signIn("reader95");
        String books = "{\"status\":\"0\",\"res\":["
                + "{\"name\":\"Old Notes\",\"bookid\":\"b1\",\"notenum\":2,\"updatetime\":1000},"
                + "{\"name\":\"No Notes\",\"bookid\":\"b2\",\"notenum\":0,\"updatetime\":3000},"
                + "{\"name\":\"New Ideas\",\"bookid\":\"b3\",\"noteScaleNum\":1,\"updatetime\":2000}]}";
        server.answer("/api/cloud_my_notebook", 200, ZipExtractor.compress(books.getBytes(StandardCharsets.UTF_8)),
                "application/octet-stream");
        ActivityBookListChannelSearch host = Robolectric.buildActivity(ActivityBookListChannelSearch.class).setup().get();
        APP.setCurrActivity(host);
        new JavascriptAction().do_command("{\"Enable\":\"cloudnote\"}");
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(host).getNextStartedActivityForResult().intent;
        ActivityMyCloudNoteList notes = Robolectric.buildActivity(ActivityMyCloudNoteList.class, open).setup().get();

        ListView list = notes.findViewById(R.id.cloudNoteBookList);
        for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals("reader95", server.requests("/api/cloud_my_notebook").get(0).param("usr"));
        assertEquals(2, list.getAdapter().getCount());   // the book with no notes is left out
        assertEquals("New Ideas", ((NoteBook) list.getAdapter().getItem(0)).mBookName);   // newest first
        assertEquals("Old Notes", ((NoteBook) list.getAdapter().getItem(1)).mBookName);
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
