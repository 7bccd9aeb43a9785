/*
 * Exercises the KnowledgeManager singleton against StandInServer. getEntities(book, chapter, 10)
 * asks the server and returns the words already held for that book and chapter, or null. The
 * listener set with setListener gets words as they arrive. Delivery goes through the main looper,
 * so each wait loop idles it by hand. Because the singleton outlives a test, the second test first
 * drains what is left.
 */
package knowledge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torbedor.iReader.app.StandInServer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The reader asks the knowledge service for the words of a chapter and of the next ones; the
 * server's words reach the reader, and those of one book stay with that book.
 */
@RunWith(RobolectricTestRunner.class)
public class KnowledgeManagerTest {
    private static final String ENTITY = "/zybk/api/recommend/knowledge/entity";

    @Rule
    public StandInServer server = new StandInServer();

    /** The last chapter of a book is asked for, and its words come to the reader. */
    @Test
    public void lastChapterGetsItsWords() throws InterruptedException {
        server.answer(ENTITY, "{\"code\":0,\"body\":{\"enableEntity\":true,\"data\":[{\"chap\":9,\"entities\":[\"长安\"]}]}}");
        KnowledgeManager manager = KnowledgeManager.getInstance();
        // Null until the listener runs, so the loop below can tell when words have come.
        AtomicReference<List<String>> loaded = new AtomicReference<>();
        manager.setListener(loaded::set);

        manager.getEntities("7301", 9, 10);
        StandInServer.Request asked = server.awaitRequest(ENTITY, 5000);
        assertEquals("7301", asked.param("bookId"));
        assertEquals("9", asked.param("chap"));
        // Runs queued main-thread tasks every 50 ms, for up to 5 s, until the listener has fired.
        for (long end = System.currentTimeMillis() + 5000; loaded.get() == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("长安"), loaded.get());
    }

    /** The reader opens another book before the first book's words, already in, are handed to it. */
    @Test
    public void wordsOfTheBookLeftStayWithIt() throws InterruptedException {
        KnowledgeManager manager = KnowledgeManager.getInstance();
        server.answer(ENTITY, "{\"code\":0,\"body\":{\"enableEntity\":true,\"data\":[{\"chap\":0,\"entities\":[\"长安\"]}]}}");
        // Drains tasks left by an earlier test, so the wait below ends only on this request's
        // delivery.
        shadowOf(Looper.getMainLooper()).idle();
        manager.getEntities("7401", 0, 10);
        // the first book's words are in and wait for the main thread
        for (long end = System.currentTimeMillis() + 5000; shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }

        // the other book has words for its second chapter only
        server.answer(ENTITY, "{\"code\":0,\"body\":{\"enableEntity\":true,\"data\":[{\"chap\":1,\"entities\":[\"洛阳\"]}]}}");
        manager.getEntities("7402", 0, 10);
        // Each idle runs the held first-book delivery and anything after it, until chapter 1 of
        // 7402 has words.
        for (long end = System.currentTimeMillis() + 5000; manager.getEntities("7402", 1, 10) == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Chapter 0 of 7402 stays empty: the 7401 words, though delivered after the switch, are
        // not filed under it.
        assertNull(manager.getEntities("7402", 0, 10));
        assertEquals(Arrays.asList("洛阳"), manager.getEntities("7402", 1, 10));
    }
}
