/*
 * Checks how CartoonPageTask orders itself in a PriorityBlockingQueue. Pages 2 to 4 of one chapter
 * are queued with type 10, then page 1 with type 11. Page 1, queued last, must be the first one
 * polled, so the ordering does not follow insertion order.
 */
package com.torbedor.iReader.cartoon.download;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.PriorityBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page the comic reader shows (type 11) leaves the loader's queue before neighbour pages (type 10) queued earlier. */
@RunWith(RobolectricTestRunner.class)
public class CartoonPageTaskTest {

    @Test
    public void shownPageLoadsBeforeNeighbours() {
        PriorityBlockingQueue<CartoonPageTask> queue = new PriorityBlockingQueue<>();
        for (int page = 2; page <= 4; page++) {
            queue.add(new CartoonPageTask("", "5001", 1, page, 0, 10, ""));
        }
        queue.add(new CartoonPageTask("", "5001", 1, 1, 0, 11, ""));
        assertEquals(1, queue.poll().pageIndex);
    }
}
