/*
 * Checks that IdeaCacheManager still answers a cacheIdeas request after removeCachedPages has
 * pruned chapter 3. The test prunes first, then asks for chapter 3 with a callback that only sets
 * a flag, and polls until that flag is set.
 */
package com.torbedor.iReader.idea;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torbedor.iReader.idea.bean.ChapterIdeas;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reader's idea cache: a prune of the stored chapters leaves the worker running for the next cache request. */
@RunWith(RobolectricTestRunner.class)
public class IdeaCacheManagerTest {

    @Test
    public void ideasAreStillCachedAfterAPrune() throws Exception {
        BookItem book = new BookItem();
        book.mBookID = 11032;
        IdeaCacheManager cache = new IdeaCacheManager(book);
        final AtomicBoolean loaded = new AtomicBoolean();
        cache.removeCachedPages(3);
        cache.cacheIdeas(new ChapterIdeas(), 3, false, new IdeaManager.ChapterIdsCallback() {
            @Override
            public void onChapterIdsLoaded(boolean isIdeasExist, ArrayList<Integer> chapterIds) {
                loaded.set(true);
            }
        });
        // Polls up to 100 rounds, each a 50 ms sleep and a main-looper drain, which is 5 s at
        // most, so a callback posted to the main thread gets to run; it stops early once the flag
        // is set.
        for (int i = 0; i < 100 && !loaded.get(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Stopped before the assertion so that stop runs whether or not the assertion then fails.
        cache.stop();
        assertTrue(loaded.get());
    }
}
