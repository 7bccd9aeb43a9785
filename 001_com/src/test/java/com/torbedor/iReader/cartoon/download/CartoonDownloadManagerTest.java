/*
 * Drives the CartoonDownloadManager singleton through one comic's chapter queue. Tasks made with
 * createTask are added under a book id and looked up by chapter; then one chapter is deleted and
 * the whole book removed. Adding and deleting post work to the main looper, so the test idles it
 * before reading the queue back. Removing the book at the end leaves the shared singleton without
 * this comic's queue.
 */
package com.torbedor.iReader.cartoon.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Chapters queued for a comic are listed and counted, and leave the queue when deleted or the comic is removed. */
@RunWith(RobolectricTestRunner.class)
public class CartoonDownloadManagerTest {

    @Test
    public void queueListsCountsAndDrops() {
        CartoonDownloadManager manager = CartoonDownloadManager.getInstance();
        ArrayList<CartoonDownloadTask> tasks = new ArrayList<>();
        for (int paint = 1; paint <= 3; paint++) {
            tasks.add(manager.createTask("7001", paint, "ch" + paint, "http://localhost:8080/c/7001/" + paint));
        }
        // An empty book id and an empty task list are both ignored: nothing is queued for 7002,
        // whose task list reads null and state 0.
        manager.addTasks("", tasks);
        manager.addTasks("7002", new ArrayList<CartoonDownloadTask>());
        assertNull(manager.getTasks("7002"));
        assertEquals(0, manager.getTaskState("7002"));

        manager.addTasks("7001", tasks);
        // Runs the work addTasks posted to the main looper. Without this step, hasPaint and
        // getTasks would read the queue before the tasks land.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.hasPaint("7001", 2));
        assertFalse(manager.hasPaint("7001", 9));
        assertEquals(3, manager.getTasks("7001").size());

        // Deleting chapter 2 leaves chapters 1 and 3, so the list size drops from 3 to 2 once the
        // looper has run.
        manager.deletePaint("7001", 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.hasPaint("7001", 2));
        assertEquals(2, manager.getTasks("7001").size());

        // removeTask drops the whole comic, and the reads that follow need no looper idle.
        manager.removeTask("7001");
        assertEquals(0, manager.getTaskState("7001"));
        assertNull(manager.getTasks("7001"));
        assertNull(manager.getDownloadInfo("", 1));
    }
}
