package com.torbedor.iReader.cloud3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.cloud3.vo.NoteBook;
import com.torbedor.iReader.message.MeTab;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.ZipExtractor;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.iReader.ui.activity.ReadBookFromShelfTest;
import com.vellelor.xincao.likan.R;

import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Issue 54: from the launcher, a store page's cloud notes; a finger on a book's row opens that book's notes, which are asked of the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class CloudNoteRowByFingerTest {

    @Rule
    public MeTab meTab = new MeTab();   // signs the reader out after

    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void fingerOnABookRowOpensItsNotes() throws Exception {
        String books = "{\"status\":\"0\",\"res\":["
                + "{\"name\":\"Old Notes\",\"bookid\":\"b1\",\"notenum\":2,\"updatetime\":1000},"
                + "{\"name\":\"New Ideas\",\"bookid\":\"b3\",\"noteScaleNum\":1,\"updatetime\":2000}]}";
        server.answer("/api/cloud_my_notebook", 200, ZipExtractor.compress(books.getBytes(StandardCharsets.UTF_8)),
                "application/octet-stream");
        Launcher.grantManifestPermissions();
        Activity shelf = Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        MeTab.signIn("reader54");
        new JavascriptAction().do_command("{\"Enable\":\"cloudnote\"}");
        Activity notes = Launcher.run(shelf, 5000, ActivityMyCloudNoteList.class);
        ListView list = notes.findViewById(R.id.cloudNoteBookList);
        for (int i = 0; i < 50 && list.getChildCount() < 2; i++) {
            Launcher.run(notes, 100, null);
        }

        Util.resetLastClickTime();
        ReadBookFromShelfTest.touch(notes, list.getChildAt(1).findViewById(R.id.cloudNoteName));
        for (int i = 0; i < 50 && server.requests("/api/restore").isEmpty(); i++) {
            Launcher.run(notes, 100, null);
        }
        Object opened = ((ActivityMyCloudNoteList) notes).getCoverFragmentManager().getTopFragment();
        assertTrue(String.valueOf(opened), opened instanceof BookNoteListFragment);
        assertEquals("Old Notes", ((NoteBook) ((BookNoteListFragment) opened).getArguments().getSerializable("NoteBook")).mBookName);
        String asked = new String(ZipExtractor.decompress(server.requests("/api/restore").get(0).body), StandardCharsets.UTF_8);
        assertTrue(asked, asked.contains("\"b1\""));
    }
}
