package com.torbedor.iReader.read.Search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIPositionContent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** In-book search pages through the engine's hits and moves the reader from hit to hit. */
public class SearcherTest {

    /** An engine that has 25 hits after "p0" and 2 before it. */
    private static final class Engine extends core {
        /**
         * The start positions the searcher asked the engine to go to, in order.
         */
        final List<String> went = new ArrayList<>();

        Engine() {
            super(null);
        }

        private static JNIPositionContent hit(String at) {
            JNIPositionContent c = new JNIPositionContent();
            c.posStart = at;
            c.posEnd = at + "e";
            c.content = "text " + at;
            return c;
        }

        @Override
        public String getPosition() {
            return "p0";
        }

        @Override
        public JNIPositionContent[] searchText(String keywords, String position, boolean forward, int count) {
            // Forward from "p0" there are up to 25 hits and forward from elsewhere up to 5, each
            // capped by the count asked for. Backward there are always 3, and the middle one is
            // null.
            JNIPositionContent[] hits = new JNIPositionContent[forward ? Math.min(count, "p0".equals(position) ? 25 : 5) : 3];
            for (int i = 0; i < hits.length; i++) {
                hits[i] = forward ? hit(position + "+" + i) : i == 1 ? null : hit("b" + i);
            }
            return hits;
        }

        @Override
        public boolean onGotoPosition(String position) {
            went.add(position);
            return true;
        }
    }

    @Test
    public void hitsComeInBatchesBothWaysAndTheReaderFollows() {
        Engine engine = new Engine();
        Searcher searcher = new Searcher(engine);
        final List<Boolean> ends = new ArrayList<>();
        searcher.setListener(new Searcher.OnSearchListener() {
            @Override
            public void onSearchStart() {
            }

            @Override
            public void onSearchComplete(boolean reachedEnd, boolean hasResult) {
                ends.add(reachedEnd);
                assertTrue(hasResult);
            }

            @Override
            public void onSearchChange() {
            }
        });

        searcher.searchFromCurrentPosition("word", true);
        SearchResultData data = searcher.getSearchResultData();
        // The first batch stops at 20 of the 25 on offer, so the listener gets reachedEnd false.
        assertEquals(20, data.getSize());
        assertEquals(1, searcher.getSearchFlag());
        assertEquals("p0+0", data.getItem(0).mSearchPositionS);
        // Going on from p0+19, the engine has only 5 hits, fewer than asked, so the list reaches
        // 25 and the batch reports its end.
        searcher.searchMore(data.getItem(19).mSearchPositionS, true);
        assertEquals(25, data.getSize());

        // backward hits go in front, the chosen hit keeps its place, null hits are dropped
        searcher.setSelectPosition(3);
        // Backward from p0 the engine gives b0, null and b2, so two hits survive; the size goes
        // from 25 to 27 and the selected index moves from 3 to 5.
        searcher.searchMore("p0", false);
        assertEquals(27, data.getSize());
        assertEquals(2, searcher.getSearchFlag());
        assertEquals(5, data.getPosition());
        assertEquals("b0", data.getItem(0).mSearchPositionS);
        assertEquals("[false, true, true]", ends.toString());

        // The list is now b0, b2, p0+0 … p0+19, p0+19+0 … p0+19+4. Next from index 5 reaches index
        // 6 (p0+4), and back returns to index 5 (p0+3).
        searcher.gotoNextPage();
        searcher.gotoPrevPage();
        searcher.setSelectPosition(26);
        searcher.gotoNextPage(); // past the last hit: stays
        assertEquals("[p0+4, p0+3]", engine.went.toString());
        assertEquals(26, data.getPosition());

        // reset must empty the list, bring the flag back to 0 and leave no search running.
        searcher.reset();
        assertEquals(0, data.getSize());
        assertEquals(0, searcher.getSearchFlag());
        assertFalse(searcher.isSearching());
    }
}
