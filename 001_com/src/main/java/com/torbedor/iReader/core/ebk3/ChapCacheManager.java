/*
 * Schedules background caching of a book's chapter files through one shared instance. It layers a
 * pending map on top of the inherited running tasks, holding chapters that wait for a free slot.
 * cacheChapter is the entry point. When fee mode is off and the cache level is 0, it hands the
 * chapter to ChapDownloadManager's waiting queue. Otherwise it starts a ChapCacheDownload here, or
 * parks it as pending when the running count has reached getMaxConcurrent. startNextCache drains
 * the pending map oldest first, and forgetTask, removeTask and clearCache keep that map in step
 * with the inherited task map. Each task started here is followed by a FeeManager request of type
 * 7.
 */
package com.torbedor.iReader.core.ebk3;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.download.DownloadTaskManager;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ChapCacheManager extends DownloadTaskManager
{
	/**
	 * Upper bound for cacheLevel: setCacheLevel clamps larger values, so 8 becomes 5.
	 */
	public static final int MAX_LEVEL = 5;

	/**
	 * Set by updateFeeState from FeeManager.isAutoOrderBook. cacheChapter reads it to choose
	 * between caching locally and delegating to ChapDownloadManager.
	 */
	private boolean feeEnabled;

	public synchronized void updateFeeState(int bookId)
	{
		feeEnabled = (boolean) FeeManager.isAutoOrderBook(bookId);
	}

	public synchronized boolean isFeeEnabled()
	{
		return feeEnabled;
	}

	/**
	 * Keyed by chapter path. Insertion order makes the first key the oldest entry, which
	 * startNextCache takes next. Entries here are not yet in the inherited task map.
	 */
	private Map<String, ChapCacheDownload> pendingDownloads = new LinkedHashMap<String, ChapCacheDownload>();

	private static ChapCacheManager sInstance;

	private ChapCacheManager()
	{
		// Field initializers run before this body, so this 1 replaces the 0 declared on
		// cacheLevel.
		cacheLevel = 1;
		feeEnabled = false;
		initTaskMap();
	}

	public static ChapCacheManager getInstance()
	{
		// Locking the class object makes only one thread create the instance. Later calls skip
		// creation and return it.
		synchronized (ChapCacheManager.class)
		{
			if (sInstance == null)
			{
				sInstance = new ChapCacheManager();
			}
		}
		return sInstance;
	}

	/**
	 * Every branch returns the chapter's path, whether the chapter was started, queued, delegated
	 * or already present.
	 */
	public synchronized String cacheChapter(int bookID, int chapID)
	{
		String chapDownPath = null;
		chapDownPath = PATH.getChapPathName(bookID, chapID);
		// A chapter already running in ChapDownloadManager is left to it. Otherwise any entry
		// still waiting there for this path is dropped, so the two managers do not both fetch it.
		if (ChapDownloadManager.getInstance().hasTask(chapDownPath))
			return chapDownPath;
		ChapDownloadManager.getInstance().removeWaitingTask(chapDownPath);

		// Only the pair of fee off and level 0 delegates. With fee off and level 1, the chapter is
		// still cached here.
		if (!feeEnabled && cacheLevel == 0)
		{
			ChapDownloadManager.getInstance().requestChapDownload(bookID, chapID, ChapDownloadManager.MODE_CACHE);
			return chapDownPath;
		}
        else
		{
			if (!FILE.isExist(chapDownPath) && !hasTask(chapDownPath))
			{
				// With all slots busy, the chapter is stored as pending once; a repeated call for
				// the same path adds nothing.
				if (getTaskCount() >= getMaxConcurrent())
				{
					if (!pendingDownloads.containsKey(chapDownPath))
					{
						ChapCacheDownload cache = new ChapCacheDownload();
						if (!FILE.isExist(chapDownPath))
                        {
							cache.init(bookID, chapID, "", chapDownPath);
							pendingDownloads.put(chapDownPath, cache);
                        }

					}
					return chapDownPath;
				} else if (pendingDownloads.containsKey(chapDownPath))
				{
					ChapCacheDownload o = pendingDownloads.remove(chapDownPath);
					if (o == null)
						return chapDownPath;
					bookID = o.getBookId();
					chapID = o.getChapId();

					addTask(o);
					FeeManager.resetFileId().startRequest(ChapDownloadManager.getInstance().buildChapFeeUrl(bookID, chapID),
							chapDownPath, 7);
					return chapDownPath;
				}
				// The fee request is sent only when startChapDownload reports that addTask
				// accepted the task.
				if (startChapDownload(bookID, chapID, "", null))
				{
					//服务器开始计费
					FeeManager.resetFileId().startRequest(ChapDownloadManager.getInstance().buildChapFeeUrl(bookID, chapID),
							chapDownPath, 7);
				}
			}
			return chapDownPath;
		}
	}

	public int cacheLevel = 0;

	/**
	 * Level 0 clears all pending and running cache tasks before clamping. Negative values are
	 * stored unchanged, since only values above MAX_LEVEL are clamped.
	 */
	public synchronized void setCacheLevel(int level)
	{
		cacheLevel = level;
		if (cacheLevel == 0)
		{
			clearCache();
		}
		if (cacheLevel > MAX_LEVEL)
		{
			cacheLevel = MAX_LEVEL;
		}
	}

	/** The server's count of next chapters to cache. */
	public void setNextCacheMaxNum(int maxNum)
	{
		setCacheLevel(maxNum);
	}

	/** A cache task for the path runs or waits. */
	public synchronized boolean isRunning(String pathName)
	{
		return hasTask(pathName) || pendingDownloads.containsKey(pathName);
	}

	public synchronized int getCacheLevel()
	{
		return cacheLevel;
	}

	/**
	 * The oldest pending entry is read. If started here it is left in the map and forgetTask or
	 * removeTask drops it later; if passed to ChapDownloadManager it is removed at once.
	 */
	public synchronized void startNextCache()
	{
		if (pendingDownloads.isEmpty())
			return;
		else if (getTaskCount() >= getMaxConcurrent())
		{
			LOG.I("chap", "runing count:" + getTaskCount());
			return;
		}

		Iterator<String> i = pendingDownloads.keySet().iterator();
		String taskPath = i.next();
		ChapCacheDownload task = pendingDownloads.get(taskPath);
		if (task == null)
			return;
		// If the oldest pending path is already running, the method returns and later entries wait
		// too.
		if (hasTask(task.mDownloadInfo.filePathName))
			return;
		// The fee request goes out only for an auto-order book whose task was added here.
		// Otherwise the entry leaves the pending map and goes to ChapDownloadManager's cache
		// queue.
		if (FeeManager.isAutoOrderBook(task.getBookId())
				&& startChapDownload(task.getBookId(), task.getChapId(), "", null))
		{
			FeeManager.resetFileId().startRequest(
					ChapDownloadManager.getInstance().buildChapFeeUrl(task.getBookId(), task.getChapId()), taskPath,
					7);
		} else
		{
			pendingDownloads.remove(taskPath);
			ChapDownloadManager.getInstance().requestChapDownload(task.getBookId(), task.getChapId(),
					ChapDownloadManager.MODE_CACHE);
		}
		return;
	}

	@Override
	public synchronized void forgetTask(String pathName)
	{
		// Dropping the pending entry as well keeps startNextCache from starting the forgotten path
		// again.
		super.forgetTask(pathName);
		if (pendingDownloads.containsKey(pathName))
			pendingDownloads.remove(pathName);
	}

	/**
	 * Returns addTask's result. It returns false when the chapter file already exists or a task
	 * for the path is running.
	 */
	private boolean startChapDownload(int bookID, int chapID, String url, String host)
	{
		String chapDownPath = null;
		chapDownPath = PATH.getChapPathName(bookID, chapID);
		if (!FILE.isExist(chapDownPath))
		{
			ChapCacheDownload chap = new ChapCacheDownload();
			chap.init(bookID, chapID, url, chapDownPath);
			if (!hasTask(chapDownPath))
				return addTask(chap);
		}
		return false;
	}

	@Override
	public synchronized void removeTask(String pathName)
	{
		super.removeTask(pathName);
		if (pendingDownloads.containsKey(pathName))
			pendingDownloads.remove(pathName);
	}

	/**
	 * Pending entries are cleared first, so nothing waiting is started while running tasks are
	 * cancelled.
	 */
	public synchronized void clearCache()
	{
		pendingDownloads.clear();
		cancelAllTasks();
	}
}
