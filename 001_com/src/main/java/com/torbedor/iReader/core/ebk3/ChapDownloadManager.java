/*
 * Queues and starts chapter downloads through one shared instance, running one task at a time
 * because getMaxConcurrent returns 1. requestChapDownload either puts cache-mode requests into a
 * waiting map or, in MODE_DOWNLOAD_NOW, starts the chapter at once. startNextWaiting then promotes
 * the oldest waiting entry whenever the slot is free. Started tasks are paired with a fee request
 * built by buildChapFeeUrl and sent through FeeManager, with type 2, 3 or 4 depending on the entry
 * method. Methods that start a chapter immediately first remove it from ChapCacheManager. A
 * per-book chapter limit stops queued cache downloads at or past that chapter.
 */
package com.torbedor.iReader.core.ebk3;

import android.os.Bundle;
import android.os.Message;
import android.util.SparseIntArray;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.DownloadTaskManager;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ChapDownloadManager extends DownloadTaskManager
{
	public static final int MODE_DOWNLOAD_NOW = 0;
	public static final int MODE_CACHE = 1;
	private static final int DEFAULT_MODE = MODE_CACHE;
	/**
	 * Keyed by chapter path. Insertion order lets startNextWaiting take the oldest request first.
	 */
	private Map<String, PendingTask> waitingTasks;
	/**
	 * Maps book id to its lowest recorded chapter limit. Books without an entry read as 0, meaning
	 * no limit.
	 */
	private SparseIntArray bookChapLimits;

	/**
	 * Set to true by requestChapDownload and to false by each immediate-start method. Exposed
	 * through isQueued.
	 */
	private boolean queued = false;
	private static ChapDownloadManager sInstance;

	private ChapDownloadManager()
	{
		waitingTasks = new LinkedHashMap<>();
		bookChapLimits = new SparseIntArray();

		initTaskMap();
	}

	public static ChapDownloadManager getInstance()
	{
		synchronized (ChapDownloadManager.class)
		{
			if (sInstance != null)
				return sInstance;
			sInstance = new ChapDownloadManager();
		}

		return sInstance;
	}

	/**
	 * Keeps the smallest chapId per book. If the limit is 12, setting 15 is ignored and setting 9
	 * replaces it. With no limit, any value is stored. A stored 0 reads the same as no limit.
	 */
	public void setBookChapLimit(int bookId, int chapId)
	{
		int bookChapLimit = getBookChapLimit(bookId);
		if ((bookChapLimit == 0) || (chapId < bookChapLimit))
			bookChapLimits.put(bookId, chapId);
	}

	public int getBookChapLimit(int bookId)
	{
		// The indexOfKey check makes a missing book return 0 rather than an absent value.
		return bookChapLimits.indexOfKey(bookId) >= 0 ? bookChapLimits.get(bookId) : 0;
	}

	public synchronized String requestChapDownload(int bookId, int chapId, int downloadMode)
	{
		queued = true;
		String chapDownPath = null;
		chapDownPath = PATH.getChapPathName(bookId, chapId);
		if (downloadMode == MODE_DOWNLOAD_NOW)
		{
			// In immediate mode the cache manager's task for this path is dropped first, so the
			// checks below see only this manager's state.
			ChapCacheManager.getInstance().removeTask(chapDownPath);
		}
		// An existing file or a running task ends the request early and returns the path.
		if (FILE.isExist(chapDownPath) || hasTask(chapDownPath))
			return chapDownPath;
		// An already-waiting chapter is promoted at once only in immediate mode; a cache-mode
		// repeat leaves it where it is.
		if (waitingTasks.containsKey(chapDownPath))
		{
			if (downloadMode == MODE_DOWNLOAD_NOW)
				startPendingTask(chapDownPath);
			LOG.I("chap", "isHaveTask:" + chapDownPath);
			return chapDownPath;
		}
		// Every mode other than MODE_DOWNLOAD_NOW is queued rather than started.
		if (downloadMode != MODE_DOWNLOAD_NOW)
		{
			PendingTask pending = new PendingTask();
			pending.bookId = bookId;
			pending.chapId = chapId;
			pending.mode = downloadMode;
			waitingTasks.put(chapDownPath, pending);
		} else
		{
			if (startDownloadIfAbsent(bookId, chapId, "", null))
			{
				FeeManager.resetFileId().startRequest(buildChapFeeUrl(bookId, chapId), chapDownPath, 4);
			}
		}
		// Runs after both branches, so a queued request starts right away if the single slot is
		// free.
		startNextWaiting();

		return chapDownPath;
	}

	/**
	 * The oldest entry is removed before any check. An entry whose file already exists, or whose
	 * path is already running, is dropped, not retried.
	 */
	public synchronized void startNextWaiting()
	{
		LOG.I("chap", "waiting count:" + waitingTasks.size());
		if (waitingTasks.isEmpty())
			return;

		if (getTaskCount() >= getMaxConcurrent())
		{
			LOG.I("chap", "runing count:" + getTaskCount());
			return;
		}
		LOG.I("chap", "waiting start");
		Iterator<String> i = waitingTasks.keySet().iterator();
		String chapPathName = i.next();
		PendingTask task = waitingTasks.get(chapPathName);
		waitingTasks.remove(chapPathName);
		if (FILE.isExist(chapPathName))
			return;

		if (hasTask(chapPathName))
		{
			LOG.E("chap", "startNextWaitingTask:" + isTaskDownloading(chapPathName));
			return;
		} else
		{
			int bookId = task.bookId;
			int chapId = task.chapId;
			int limit = getBookChapLimit(bookId);
			// With a limit of 20, chapter 20 or higher is past the limit. Every cache-mode waiting
			// entry of that book is removed and nothing starts.
			if ((limit > 0) && (chapId >= limit))
			{
				removeWaitingTasks(bookId, MODE_CACHE);
				return;
			}
			if (startDownloadIfAbsent(bookId, chapId, "", null))
			{
				// Requests promoted from the queue use fee type 3.
				FeeManager.resetFileId().startRequest(buildChapFeeUrl(bookId, chapId), chapPathName, 3);
			}
		}
		return;
	}

	/**
	 * Called only from requestChapDownload, which holds the lock. It uses the same fee type 4 as a
	 * direct immediate request.
	 */
	private void startPendingTask(String chapPathName)
	{
		PendingTask task = waitingTasks.get(chapPathName);
		if (task == null)
			return;
		waitingTasks.remove(chapPathName);
		int bookId = task.bookId;
		int chapId = task.chapId;
		if (startDownloadIfAbsent(bookId, chapId, "", null))
		{
			FeeManager.resetFileId().startRequest(buildChapFeeUrl(bookId, chapId), chapPathName, 4);
		}
	}

	/**
	 * 立即下载
	 */
	public synchronized String startChapDownload(int bookId, int chapId, String mainChapUrl, String chapUrl)
	{
		queued = false;
		String chapDownPath = null;
		chapDownPath = PATH.getChapPathName(bookId, chapId);

		if (FILE.isExist(chapDownPath))
			return chapDownPath;

		if (hasTask(chapDownPath))
		{
			LOG.E("chap", "startTask:" + isTaskDownloading(chapDownPath));
			return chapDownPath;
		}
		ChapCacheManager.getInstance().removeTask(chapDownPath);

		ChapDownload chap = new ChapDownload();
		chap.init(bookId, chapId, chapUrl, mainChapUrl, chapDownPath);
		chap.closeOpen();
		addTask(chap);

		startTask(chapDownPath);

		return chapDownPath;
	}

	/**
	 * Same as startChapDownload, but with no file-exists check, so a task is added even when the
	 * chapter file is present. The task is marked with closeAutoOpen.
	 */
	public synchronized String startAutoOpenDownload(int bookId, int chapId, String mainChapUrl, String chapUrl)
	{
		queued = false;		
		String chapDownPath = PATH.getChapPathName(bookId, chapId);
		if (hasTask(chapDownPath))
		{
			LOG.E("chap", "startTask:" + isTaskDownloading(chapDownPath));
			return chapDownPath;
		}
		ChapCacheManager.getInstance().removeTask(chapDownPath);

		ChapDownload chap = new ChapDownload();
		chap.init(bookId, chapId, chapUrl, mainChapUrl, chapDownPath);
		chap.closeAutoOpen();
		addTask(chap);

		startTask(chapDownPath);
		
		return chapDownPath;
	}
	
	/**
	 * Downloads a chapter; a non-empty chapUrl is sent as a fee request, otherwise the task starts directly.
	 */
	public synchronized String downloadChapWithUrl(int bookId, int chapId, String mainChapUrl, String chapUrl,
			String chapDownPath)
	{
		queued = false;
		String chapPathName = PATH.getChapPathName(bookId, chapId);
		if (FILE.isExist(chapPathName))
			return chapPathName;

		if (hasTask(chapPathName))
		{
			LOG.E("chap", "startTask:" + isTaskDownloading(chapPathName));
			return chapPathName;
		}
		ChapCacheManager.getInstance().removeTask(chapPathName);

		String downPath = PATH.getChapPathName(bookId, chapId);
		// This method's chapDownPath argument is passed as startDownloadIfAbsent's mainChapUrl,
		// and mainChapUrl as its chapUrl. The file path always comes from PATH.
		if (startDownloadIfAbsent(bookId, chapId, chapDownPath, mainChapUrl))
		{
			if (chapUrl != null && chapUrl.length() > 0)
			{
				// Fee type 2 marks downloads started with an explicit fee URL.
				chapUrl = URL.appendURLParam(chapUrl);
				FeeManager.resetFileId().startRequest(chapUrl, downPath, 2);
			}
			else
			{
				startTask(downPath);
			}
		}
		return downPath;
	}

	/**
	 * Arguments pass through in order: bookPathName becomes mainChapUrl, feeUrl becomes chapUrl,
	 * and chapUrl becomes chapDownPath.
	 */
	public String startDownload(int bookId, int chapId, String bookPathName, String feeUrl, String chapUrl)
	{
		return downloadChapWithUrl(bookId, chapId, bookPathName, feeUrl, chapUrl);
	}

	/**
	 * Returns true only when the file is missing, no task exists for the path, and addTask accepts
	 * the new ChapDownload.
	 */
	private boolean startDownloadIfAbsent(int bookId, int chapId, String mainChapUrl, String chapUrl)
	{
		String chapDownPath = null;
		chapDownPath = PATH.getChapPathName(bookId, chapId);

		if (!FILE.isExist(chapDownPath))
		{
			ChapDownload chap = new ChapDownload();
			chap.init(bookId, chapId, mainChapUrl, chapUrl, chapDownPath);
			if (!hasTask(chapDownPath))
				return addTask(chap);
		}
		return false;
	}

	@Override
	public int getMaxConcurrent()
	{
		// One slot, so every queue check in this class compares the task count against 1.
		return 1;
	}

	/**
	 * The chapter id is sent 1-based. Book 1000, chapter 0 gives URL_CHAP_FEE + "1000&cp=1&rt=3"
	 * plus FeeManager's extra text. After appendURLParam, save_assets=1 is added for auto-order
	 * books and save_assets=0 otherwise.
	 */
	public String buildChapFeeUrl(int bookId, int chapId)
	{
		String url = null;
		url = URL.appendURLParam(URL.URL_CHAP_FEE + bookId + "&cp=" + (chapId+1)
				+ "&rt=3" + FeeManager.resetFileId().takeExtraText());
		if (FeeManager.isAutoOrderBook(bookId))
			return url + "&save_assets=1";
		else
			return url + "&save_assets=0";
	}

	/**
	 * Keys are unique, so at most one entry matches. A null argument matches nothing.
	 */
	public synchronized void removeWaitingTask(String task)
	{
		Iterator<Map.Entry<String, PendingTask>> iterator = waitingTasks.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry<String, PendingTask> entry = iterator.next();
			if (entry.getKey() != null && entry.getKey().equals(task))
			{
				iterator.remove();
				break;
			}
		}
	}

	/**
	 * Removing through the iterator allows deleting entries during the walk. An entry goes when
	 * its path maps back to bookId and its mode equals mode.
	 */
	public synchronized void removeWaitingTasks(int bookId, int mode)
	{
		Iterator<Map.Entry<String, PendingTask>> iterator = waitingTasks.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry<String, PendingTask> entry = iterator.next();
			if ((PATH.getBookIDByChapPathName(entry.getKey()) == bookId) && waitingTasks.get(entry.getKey()).mode == mode)
				iterator.remove();
		}
	}

	private class PendingTask
	{
		public int bookId;
		public int chapId;
		public int mode;
	}

	/**
	 * Posts message 110 through APP with the book path, chapter and online flag, and FromWeb set
	 * to true.
	 */
	public static void sendChapReadMessage(String BookPathName, int ChapID, boolean onlineRead)
	{
		Message msg = new Message();
		msg.what = 110;
		Bundle b = new Bundle();
		b.putString("BookPathName", BookPathName);
		b.putInt("ChapID", ChapID);
		b.putBoolean("OnlineRead", onlineRead);
		b.putBoolean("FromWeb", true);
		msg.setData(b);
		APP.sendMessage(msg);
	}

	/**
	 * Same message code 110, but ChapID is -1 and the OnlineRead and FromWeb keys are absent.
	 */
	public static void sendBookReadMessage(String BookPathName)
	{
		Message msg = new Message();
		msg.what = 110;
		Bundle b = new Bundle();
		b.putString("BookPathName", BookPathName);
		b.putInt("ChapID", -1);
		msg.setData(b);
		APP.sendMessage(msg);
	}

	public static void sendReadMessage(String BookPathName)
	{
		sendBookReadMessage(BookPathName);
	}

	public static void showDownloadTip(String msg, String task)
	{
		showDownloadProgress(msg, task);
	}

	/**
	 * The task string is the dialog's tag. On cancel it comes back as the listener's argument and
	 * is cast to String to remove that task.
	 */
	public static void showDownloadProgress(String msg, String task)
	{
		APP.showProgressDialog(msg, new APP.ProgressCancelListener()
		{
			@Override
			public void onCancel(Object task)
			{
				ChapDownloadManager.getInstance().removeTask((String) (task));
			}

		}, task);
	}

	public boolean isQueued()
	{
		return queued;
	}
}
