/*
 * Robolectric tests for the cloud notes screen, reached from the launcher. Each test signs in,
 * then runs the JavaScript command that enables cloud notes, which leads to
 * ActivityMyCloudNoteList. The test server answers the notebook list and the notes
 * (zip-compressed) and the delete call. Rows are touched by finger through
 * ReadBookFromShelfTest.touch, and Launcher.run(..., null) is called in loops to advance the
 * screen until the rows or requests being waited for appear.
 */
package com.torbedor.iReader.cloud3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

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

/** From the launcher, a store page's cloud notes; a finger on a book's row opens that book's notes, which are asked of the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class CloudNoteRowByFingerTest {

    @Rule
    public MeTab meTab = new MeTab();   // signs the reader out after

    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void fingerOnABookRowOpensItsNotes() throws Exception {
        // Two notebooks. b3 has the later updatetime and counts its note under noteScaleNum. The
        // test expects Old Notes in the second row.
        String books = "{\"status\":\"0\",\"res\":["
                + "{\"name\":\"Old Notes\",\"bookid\":\"b1\",\"notenum\":2,\"updatetime\":1000},"
                + "{\"name\":\"New Ideas\",\"bookid\":\"b3\",\"noteScaleNum\":1,\"updatetime\":2000}]}";
        server.answer("/api/cloud_my_notebook", 200, ZipExtractor.compress(books.getBytes(StandardCharsets.UTF_8)),
                "application/octet-stream");
        Launcher.grantManifestPermissions();
        Activity shelf = Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        MeTab.signIn("reader54");
        // This command is what opens the cloud notes screen that the next line waits for.
        new JavascriptAction().do_command("{\"Enable\":\"cloudnote\"}");
        Activity notes = Launcher.run(shelf, 5000, ActivityMyCloudNoteList.class);
        ListView list = notes.findViewById(R.id.cloudNoteBookList);
        // Advances the screen 100 ms at a time, up to 50 times, until both rows are laid out.
        for (int i = 0; i < 50 && list.getChildCount() < 2; i++) {
            Launcher.run(notes, 100, null);
        }

        Util.resetLastClickTime();
        // Touches the second row's name, Old Notes, which opens that book's notes fragment.
        ReadBookFromShelfTest.touch(notes, list.getChildAt(1).findViewById(R.id.cloudNoteName));
        // The notes are asked for through /api/restore; the loop waits until that request has been
        // made.
        for (int i = 0; i < 50 && server.requests("/api/restore").isEmpty(); i++) {
            Launcher.run(notes, 100, null);
        }
        Object opened = ((ActivityMyCloudNoteList) notes).getCoverFragmentManager().getTopFragment();
        assertTrue(String.valueOf(opened), opened instanceof BookNoteListFragment);
        assertEquals("Old Notes", ((NoteBook) ((BookNoteListFragment) opened).getArguments().getSerializable("NoteBook")).mBookName);
        // The restore request body is zip-compressed; decompressed, it must name book b1.
        String asked = new String(ZipExtractor.decompress(server.requests("/api/restore").get(0).body), StandardCharsets.UTF_8);
        assertTrue(asked, asked.contains("\"b1\""));
    }

    /**
     * A book's notes, opened over the cloud notes screen's own view; one of its 3 notes deleted by
     * finger, Back: the book's row reads 2, the result the notes page hands its screen.
     */
    @Test
    public void aNoteDeletedInABooksNotesShowsInTheListsCountAfterBack() throws Exception {
        // One notebook whose row shows notenum 3.
        String books = "{\"status\":\"0\",\"res\":[{\"name\":\"Old Notes\",\"bookid\":\"b1\",\"notenum\":3,\"updatetime\":1000}]}";
        server.answer("/api/cloud_my_notebook", 200, ZipExtractor.compress(books.getBytes(StandardCharsets.UTF_8)),
                "application/octet-stream");
        StringBuilder notes = new StringBuilder();
        for (int i = 1; i <= 3; i++) {
            notes.append(i > 1 ? "," : "").append("{\"uniquecheck\":\"b1_").append(i * 100).append(i * 100 + 9)
                    .append("\",\"positionstart\":\"").append(i * 100).append("\",\"positionend\":\"").append(i * 100 + 9)
                    .append("\",\"summary\":\"line ").append(i).append("\",\"marktime\":").append(1000 + i).append('}');
        }
        String restore = "{\"status\":\"0\",\"res\":{\"bookbase\":{\"name\":\"Old Notes\",\"bookid\":\"b1\"},\"booknotes\":[" + notes + "]}}";
        server.answer("/api/restore", 200, ZipExtractor.compress(restore.getBytes(StandardCharsets.UTF_8)), "application/octet-stream");
        // The delete endpoint answers with status 0, so the delete succeeds.
        server.answer("/api/cloud_del", "{\"status\":\"0\"}");
        Launcher.grantManifestPermissions();
        Activity shelf = Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        MeTab.signIn("reader73");
        new JavascriptAction().do_command("{\"Enable\":\"cloudnote\"}");
        Activity screen = Launcher.run(shelf, 5000, ActivityMyCloudNoteList.class);
        ListView list = screen.findViewById(R.id.cloudNoteBookList);
        for (int i = 0; i < 50 && list.getChildCount() < 1; i++) {
            Launcher.run(screen, 100, null);
        }
        TextView count = list.getChildAt(0).findViewById(R.id.cloudNoteBookNum);
        assertEquals("3", count.getText().toString());

        Util.resetLastClickTime();
        // Touching the row's count opens the book's notes fragment over the screen's own view.
        ReadBookFromShelfTest.touch(screen, count);
        Launcher.run(screen, 500, null);
        ListView noteList = ((ActivityMyCloudNoteList) screen).getCoverFragmentManager().getTopFragment().getView()
                .findViewById(R.id.cloudNoteBookList);
        for (int i = 0; i < 50 && noteList.getChildCount() < 3; i++) {
            Launcher.run(screen, 100, null);
        }
        Util.resetLastClickTime();
        // findViewById returns the first delete control in the list, that of the first note.
        ReadBookFromShelfTest.touch(screen, noteList.findViewById(R.id.id_card_topic_del));
        // Confirms the delete dialog with its OK button.
        Launcher.run(screen, 500, null, "OK");
        for (int i = 0; i < 50 && noteList.getAdapter().getCount() == 3; i++) {
            Launcher.run(screen, 100, null); // the server's OK, then the row slides out
        }
        // Back closes the notes fragment. The result it hands the screen updates the row's count
        // from 3 to 2.
        screen.onBackPressed();
        Launcher.run(screen, 1000, null);
        assertEquals("2", ((TextView) list.getChildAt(0).findViewById(R.id.cloudNoteBookNum)).getText().toString());
    }
}
