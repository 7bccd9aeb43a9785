/*
 * Runs a background thread that keeps the cartoon cache directory to at most 2000 entries. Each
 * CacheTask taken from the priority queue triggers one trim pass. quit() sets a flag and enqueues
 * a marker task that ends the loop. Tasks only run once the thread has been started.
 */
package com.torbedor.iReader.cartoon;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;

public class CartoonDiskCacheThread extends Thread {
	private final PriorityBlockingQueue<CacheTask> taskQueue = new PriorityBlockingQueue<CartoonDiskCacheThread.CacheTask>();
	/**
	 * Lets an interrupt end run(). While it is false, interrupts are swallowed and the loop keeps
	 * blocking on take().
	 */
	private boolean quitting;

	public CartoonDiskCacheThread() {
		super("---Cartoon DiskCache Thread---");
	}

	public void enqueue(CacheTask task) {
		taskQueue.add(task);
	}

	public void quit() {
		// Set before the marker is queued, so an interrupt that arrives while run() is blocked
		// also ends the thread.
		quitting = true;
		CacheTask task = new CacheTask();
		task.isQuitTask = true;
		enqueue(task);
	}

	@Override
	public void run() {
		while (true) {
			try {
				CacheTask task = taskQueue.take();
				if (task == null) {
					continue;
				}

				if (task.isQuitTask) {
					break;
				}
				trimCache();

			} catch (InterruptedException e) {
				if (quitting) {
					return;
				}
			}
		}
	}

	/**
	 * Sorts entries newest first and deletes everything from index 2000 onward. For example, 2500
	 * entries leave indices 2000 to 2499, so the 500 oldest are deleted. Any exception is
	 * swallowed, and the directory is left as it is.
	 */
	private void trimCache() {
		try {
			File cacheDir = new File(PATH.getCartoonCacheDir());
			if (!cacheDir.exists() || !cacheDir.isDirectory()) {
				return;
			}

			File[] dirs = cacheDir.listFiles();
			// listFiles returns null on an I/O error, which skips the pass. At exactly 2000
			// entries nothing is deleted.
			if (dirs != null && dirs.length > 2000) {
				List<File> listDirs = Arrays.asList(dirs);
				Collections.sort(listDirs, new Comparator<File>() {
					@Override
					public int compare(File object1, File object2) {
						return compareByLastModified(object1, object2);
					}

					public int compareByLastModified(File object1, File object2) {
						long modified1 = object1.lastModified();
						long modified2 = object2.lastModified();
						// A larger lastModified sorts first, giving a newest-to-oldest order.
						return modified1 > modified2 ? -1 : (modified1 == modified2 ? 0 : 1);
					}
				});

				int size = listDirs.size();
				for (int i = 2000; i < size; i++) {
					FILE.deleteFileSafe(listDirs.get(i));
				}
			}
		} catch (Exception e) {

		}
	}

	public static class CacheTask implements Comparable<CacheTask> {
		/**
		 * Taken when the task is created, and used by compareTo for queue ordering.
		 */
		public long timestamp = System.currentTimeMillis();

		public boolean isQuitTask;

		@Override
		public int compareTo(CacheTask other) {
			return compareTimestamp(other);
		}

		public int compareTimestamp(CacheTask other) {
			return other.timestamp > timestamp ? 1 : 0;
		}

	}

}
