/*
 * Checks the idea loader and idea manager of book 11032 while account u1 is signed in, and puts
 * the previous user back after each test. The first test keeps the reader's own note in a
 * highlight store and asks the loader for chapter 1, paragraph 2.0. It then waits on the main
 * looper for the list the callback delivers. The second test deletes and saves notes through
 * IdeaManager, then reads that paragraph's count.
 */
package com.torbedor.iReader.idea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.idea.bean.BaseIdea;
import com.torbedor.iReader.idea.bean.HighlightStore;
import com.torbedor.iReader.idea.bean.ParagraphIdeaBean;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A paragraph's ideas from the server, asked by a signed-in reader who has a public note of the same paragraph;
 * and the paragraph's idea count as the reader deletes and writes notes there.
 */
@RunWith(RobolectricTestRunner.class)
public class ParagraphIdeaLoaderTest {

    @Rule
    public StandInServer server = new StandInServer();

    /**
     * The account signed in before the test, saved by signIn and restored by signOut so that the
     * switch to u1 does not outlast the test.
     */
    private String user;
    private String userType;

    @Before
    public void signIn() {
        user = Account.getInstance().getUserName();
        userType = Account.getInstance().getUserType();
        Account.getInstance().switchUser("u1", "1");
    }

    @After
    public void signOut() {
        Account.getInstance().switchUser(user, userType);
    }

    @Test
    public void otherReadersIdeasAreListedBesideTheReadersOwnNote() throws Exception {
        // The server answers with one idea from u2 under key k5, unlike the key k1 of the reader's
        // note kept in the store.
        server.answer("/api/idea_list_paragraph_v720", "{\"code\":0,\"msg\":\"\",\"body\":{\"total\":1,\"data\":["
                + "{\"topic_id\":\"t5\",\"content\":\"春风又绿江南岸\",\"user\":\"u2\",\"circle_id\":\"c9\",\"uniq_check\":\"k5\"}]}}");
        BookItem book = new BookItem();
        book.mBookID = 11032;
        BookHighLight mine = new BookHighLight();
        mine.remark = "燕子归来";
        mine.unique = "k1";
        // The note sits at chapter 1, paragraph 2.0, the same place fetchIdeas asks for below,
        // with noteType 2 as the public note of the class comment.
        mine.mIdea = new ParagraphIdeaBean();
        mine.mIdea.chapterId = 1;
        mine.mIdea.paragraphId = 2.0;
        mine.mIdea.noteType = 2;
        HighlightStore store = new HighlightStore(book);
        store.add(mine);
        ParagraphIdeaLoader loader = new ParagraphIdeaLoader(book, new TreeSet<String>());
        loader.setParagraphIdeas(store);

        final AtomicReference<ArrayList<BaseIdea>> listed = new AtomicReference<>();
        loader.fetchIdeas(1, 2.0, null, 1, 20, "", new IdeaManager.IdeaListCallback() {
            @Override
            public void onIdeasLoaded(boolean isRequestSucc, ArrayList<BaseIdea> data, int pageIdx, int pageSize, boolean hasMore) {
                listed.set(data);
            }
        });
        // The callback arrives on the main looper, so each round sleeps 50 ms and then drains that
        // looper. 100 rounds allow about 5 seconds before the null check fails.
        for (int i = 0; i < 100 && listed.get() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(listed.get());
        // Exactly one entry comes back, the server's, so the reader's note k1 held in the store is
        // not added to the fetched list.
        assertEquals(1, listed.get().size());
        assertEquals("春风又绿江南岸", listed.get().get(0).getRemark());
    }

    /** A private note was never counted, so deleting it leaves the count; a public note written after it counts one. */
    @Test
    public void deletingAPrivateNoteLeavesTheParagraphsCount() {
        // A fresh book and IdeaManager, so the count below reflects only the delete and the save
        // made here.
        BookItem book = new BookItem();
        book.mBookID = 11032;
        IdeaManager ideas = new IdeaManager(book);
        ideas.deleteIdea(note("k1", 1), false, null);
        ideas.saveIdea(note("k2", 2), false, null);
        // Counted at chapter 1, paragraph 2.0, where both notes sit; the expected 1 is made up by
        // k2 alone, the public note saved after the delete.
        assertEquals(1, ideas.countHighlightIdeas(1, 2.0, null));
    }

    /**
     * Builds a note at chapter 1, paragraph 2.0 with a fixed remark; only its unique key and note
     * type differ between calls.
     */
    private static BookHighLight note(String unique, int noteType) {
        BookHighLight note = new BookHighLight();
        note.remark = "燕子归来";
        note.unique = unique;
        note.mIdea = new ParagraphIdeaBean();
        note.mIdea.chapterId = 1;
        note.mIdea.paragraphId = 2.0;
        note.mIdea.noteType = noteType;
        return note;
    }
}
