/*
 * Queues requests for cartoon paint head data and serves them on one background worker thread. A
 * map keyed by task key drops duplicate requests, and a priority queue orders pending tasks:
 * special-type priorities first, then newest first. For each task the worker either reads the
 * local file's header through cartcore, reuses a head cached by the download manager, or hands a
 * download task to that manager and waits on a shared lock until it signals. Local results are
 * posted as message 910012. stop() sets a flag, wakes any waiting worker and queues an empty task
 * so that the blocked take() returns.
 */
package com.torbedor.iReader.cartoon;

import com.torbedor.iReader.JNI.runtime.cartcore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.download.CartoonHeadResult;
import com.torbedor.iReader.cartoon.download.CartoonPageTask;
import com.torbedor.iReader.cartoon.download.CartoonHeadTask;
import com.torbedor.iReader.core.drm.DrmFilePath;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;

public class CartoonHeadManager {
	/**
	 * Static, so every manager instance shares it; the worker resets it before each task and
	 * passes it to a download task as its waiter.
	 */
	private static final CartoonPageTask.WaitState workLock = new CartoonPageTask.WaitState();
	/**
	 * Holds pending tasks by key; every check-then-act on it synchronizes on the map itself, so
	 * enqueue, register and removeTask cannot interleave.
	 */
	private final ConcurrentHashMap<String, HeadTask> taskMap;
	private final PriorityBlockingQueue<HeadTask> taskQueue;
	private final HeadWorker worker;
	/**
	 * Set only by stop(); the worker checks it between tasks and after waking from a wait.
	 */
	private boolean stopped;

	public static class HeadTask implements Comparable {
		public String bookId;
		public int paintId;
		public int pageNo;
		public String filePath;
		public String drmKey;
		public int priority;
		public String key;
		private long createTime;

		public HeadTask(String bookId, int paintId, int pageNo, String filePath, int priority, String key) {
			this.bookId = bookId;
			this.paintId = paintId;
			this.pageNo = pageNo;
			this.filePath = filePath;
			StringBuilder stringBuilder = new StringBuilder();
			// An empty bookId gives an empty drmKey; any other bookId must parse as an int, or
			// Integer.parseInt throws NumberFormatException.
			if (StringUtil.isEmpty(bookId)) {
				bookId = "";
			} else {
				bookId = DrmFilePath.getZyesnPartFile(Integer.parseInt(bookId), paintId);
			}
			this.drmKey = stringBuilder.append(bookId).toString();
			this.priority = priority;
			this.key = key;
			refreshTime();
		}

		@Override
		public int compareTo(Object o) {
			return compareByPriority((HeadTask) o);
		}

		/**
		 * A task whose priority is a special type orders before one whose priority is not.
		 * Otherwise the task created later orders first.
		 */
		public int compareByPriority(HeadTask another) {
			boolean anotherIsSpecial = CartoonUtils.isSpecialType(another.priority);
			// Specialness decides the order only when the priorities differ and exactly one is
			// special; a special this returns -1 and so sorts first, while two special tasks fall
			// through to time ordering.
			if (another.priority != this.priority && anotherIsSpecial != CartoonUtils.isSpecialType(this.priority)) {
				return anotherIsSpecial ? 1 : -1;
			}
			// A newer other task returns 1, so this task sorts after it and the most recently
			// created or refreshed task is taken first.
			if (another.createTime > this.createTime) {
				return 1;
			}
			if (another.createTime < this.createTime) {
				return -1;
			}
			return 0;
		}

		private void refreshTime() {
			this.createTime = System.currentTimeMillis();
		}
	}

	private class HeadWorker extends Thread {
		private HeadWorker() {
			super("---Cartoon HeadWork Thread");
		}

		@Override
		public void run() {
			HeadTask task = null;
			while (!stopped) {
				try {
					// Blocks until a task arrives; the empty task that stop() queues unblocks it.
					task = taskQueue.take();
					workLock.reset();
					if (task == null) {
						continue;
					}
					// The empty shutdown task has an empty bookId and paintId 0, so it skips this
					// branch and reaches the stopped check.
					if (!StringUtil.isEmpty(task.bookId) || task.paintId != 0) {
						PATH.getCartoonPaintHeadPath(task.bookId, String.valueOf(task.paintId));
						int index = task.paintId;
						// If the download manager lists this paintId, the task downloads again
						// even when the file already exists.
						boolean needDownload = com.torbedor.iReader.cartoon.download.CartoonHeadManager.getInstance().pageIds.contains(Integer.valueOf(index));
						if (FILE.isExist(task.filePath) && !needDownload) {
							notifyResult(task);
						} else {
							String url = URL.appendURLParam(buildChapFeeUrl(task.bookId, task.paintId));
							CartoonHeadTask downloadTask = new CartoonHeadTask(url, task);
							CartoonPaintHead cartoonHead = com.torbedor.iReader.cartoon.download.CartoonHeadManager.getInstance().loadHead(task.key);
							if (cartoonHead == null || needDownload) {
								downloadTask.setWaiter(workLock);
								com.torbedor.iReader.cartoon.download.CartoonHeadManager.getInstance().addTask(downloadTask);
								com.torbedor.iReader.cartoon.download.CartoonHeadManager.getInstance().resumeTask(task.key);
								// block until the download task signals completion
								synchronized (workLock) {
									// done is checked under the lock so that a signal arriving
									// before wait() is not missed.
									if (!workLock.done) {
										workLock.wait();
									}
								}
							} else {
								com.torbedor.iReader.cartoon.download.CartoonHeadManager.getInstance().notifyHeadLoaded(task.priority, task, cartoonHead);
							}
							// stop() may be what ended the wait, so the task is dropped and the
							// thread exits instead of taking the next task.
							if (CartoonHeadManager.this.stopped) {
								if (task != null) {
									CartoonHeadManager.this.removeTask(task.key);
								}
								return;
							}
						}
					} else if (CartoonHeadManager.this.stopped) {
						if (task != null) {
							CartoonHeadManager.this.removeTask(task.key);
						}
						return;
					}
					if (task != null) {
						CartoonHeadManager.this.removeTask(task.key);
					}
				} catch (InterruptedException e) {
					if (CartoonHeadManager.this.stopped) {
						if (task != null) {
							CartoonHeadManager.this.removeTask(task.key);
						}
						return;
					} else if (task != null) {
						CartoonHeadManager.this.removeTask(task.key);
					}
				} catch (Throwable th) {
					if (task != null) {
						CartoonHeadManager.this.removeTask(task.key);
					}
					throw th;
				}
			}
			if (task != null) {
				CartoonHeadManager.this.removeTask(task.key);
			}
		}

		private void notifyResult(HeadTask task) {
			CartoonPaintHead cartoonHead = CartoonUtils.parseCartoonHead(cartcore.getEpubHeader(task.filePath));
			APP.sendMessage(910012, new CartoonHeadResult(task.priority, task, cartoonHead));
		}
	}

	public void stop() {
		this.stopped = true;
		try {
			synchronized (workLock) {
				workLock.notifyAll();
			}
		} catch (Exception e) {
		}
		// Uses an empty key and priority -1; it goes through enqueue, so it is queued only if no
		// task with an empty key is pending.
		enqueue(new HeadTask("", 0, 0, "", -1, ""));
		clearTasks();
	}

	private String buildChapFeeUrl(String bookId, int paintId) {
		return URL.URL_CHAP_FEE + bookId + "&cp=" + paintId + "&rt=3" + FeeManager.resetFileId().takeExtraText();
	}

	CartoonHeadManager() {
		this.taskMap = new ConcurrentHashMap();
		this.taskQueue = new PriorityBlockingQueue();
		this.worker = new HeadWorker();
		this.worker.start();
	}

	private void clearTasks() {
		synchronized (this.taskMap) {
			this.taskMap.clear();
		}
	}

	protected void addTask(String filePath, String url, String bookId, int paintId, int pageNo, int priority) {
		enqueue(new HeadTask(bookId, paintId, pageNo, filePath, priority, url));
	}

	/**
	 * A duplicate key never adds a second task. It only switches the pending task to the new
	 * priority when that priority is special, and refreshes its creation time. For example, a
	 * pending non-special task that receives a special request becomes special.
	 */
	private void enqueue(HeadTask task) {
		synchronized (this.taskMap) {
			if (this.taskMap.containsKey(task.key)) {
				HeadTask originTask = this.taskMap.get(task.key);
				if (task.priority != originTask.priority && CartoonUtils.isSpecialType(task.priority)) {
					originTask.priority = task.priority;
					originTask.refreshTime();
				}
			} else if (register(task)) {
				this.taskQueue.add(task);
			}
		}
	}

	private boolean register(HeadTask task) {
		synchronized (this.taskMap) {
			if (this.taskMap.containsKey(task.key)) {
				return false;
			}
			LOG.I("LOG", "PaintId:" + task.paintId + " Path:" + task.key);
			this.taskMap.put(task.key, task);
			return true;
		}
	}

	/**
	 * An unknown key is ignored.
	 */
	private void removeTask(String key) {
		synchronized (this.taskMap) {
			if (this.taskMap.containsKey(key)) {
				this.taskMap.remove(key);
			}
		}
	}
}
