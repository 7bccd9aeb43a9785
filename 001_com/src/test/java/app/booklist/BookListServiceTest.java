/*
 * Checks the search history rules on the shared service, clearing it first since the instance
 * outlives a single test.
 */
package app.booklist;

import static org.junit.Assert.assertEquals;

import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Book-list searches are kept newest first, once each, at most thirty. */
@RunWith(RobolectricTestRunner.class)
public class BookListServiceTest {

    @Test
    public void searchHistoryKeepsNewestOnce() {
        BookListService service = BookListService.getInstance();
        service.clearSearchHistory();
        service.addSearchHistory("武侠");
        service.addSearchHistory("言情");
        service.addSearchHistory("武侠");
        service.addSearchHistory("");
        // The list is read once and checked again after later adds, so getSearchHistory must
        // return the service's live list.
        LinkedList<String> history = service.getSearchHistory();
        assertEquals(2, history.size());
        assertEquals("武侠", history.get(0));
        assertEquals("言情", history.get(1));

        for (int i = 0; i < 40; i++) {
            service.addSearchHistory("k" + i);
        }
        // Two entries plus forty adds make 42; keeping the newest thirty leaves k39 down to k10,
        // and both earlier words fall out.
        assertEquals(30, history.size());
        assertEquals("k39", history.getFirst());
        assertEquals("k10", history.getLast());
        service.removeSearchHistory(0);
        assertEquals("k38", history.getFirst());
    }
}
