/*
 * Keeps a window of idea counts around the current chapter in memory and moves the rest into the
 * local IdeaNumTable on one background thread. cacheIdeas trims the caller's ChapterIdeas map
 * right away, on the calling thread, and queues the trimmed chapters. The worker saves them,
 * queries the table for window chapters the bean lacks, and posts the result to the main thread,
 * where it is merged into the same bean and reported to the callback. removeCachedPages queues
 * deletion of rows outside the window, tasks run strictly in queue order, and stop() ends the
 * worker.
 */
package com.torbedor.iReader.idea;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.idea.bean.ChapterIdeas;
import com.torbedor.iReader.idea.bean.IdeaCountEntry;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;

import app.idea.cache.IdeaNumTable;
import app.idea.cache.ServerIdeaTable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/*
 * 书评缓存管理器
 */
public class IdeaCacheManager
{
	/**
	 * These are window sizes in chapters around pageIndex, and being static they are shared by
	 * every instance. With both at 1 and pageIndex 5, loadMissingIdeas and the remove task cover
	 * chapters 4 to 6.
	 */
	public static int pagesBefore = 1;
	public static int pagesAfter = 1;
	public static int UNSET = -1;
	
	private boolean enabled = true;
	private BookItem bookItem;
	private LinkedBlockingQueue<CacheTask> taskQueue;
	private CacheThread cacheThread;
	private Handler mainHandler;
	
	/**
	 * Each instance owns one worker thread, started here, so all of its tasks run one after
	 * another. The Handler is bound to the main looper, so merged results reach the UI thread
	 * whichever thread built this.
	 */
	public IdeaCacheManager(BookItem bookItem)
	{
		this.bookItem = bookItem;
		if (enabled)
		{
			mainHandler = new Handler(Looper.getMainLooper());
			taskQueue = new LinkedBlockingQueue<CacheTask>();
			cacheThread = new CacheThread();
			cacheThread.setName("IdeaCacheThread");
			try
			{
				cacheThread.start();
			}
			catch (Exception e)
			{}
		}
	}
	
	public void removeCachedPages(int pageIndex)
	{
		if (enabled)
		{
			CacheTask task = new CacheTask();
			task.pageIndex = pageIndex;
			task.timestamp = System.currentTimeMillis();
			task.removeOnly = true;
			taskQueue.add(task);
		}
	}
	
	/**
	 * The bean passed here must be the one that later receives loaded data: its map is trimmed in
	 * place before this returns, and the worker later reads and adds to it. Nothing is queued when
	 * the SPHelper idea switch is off or the bean or its map is null.
	 */
	public void cacheIdeas(ChapterIdeas ideaBean, int pageIndex, boolean basedOnPercent, IdeaManager.ChapterIdsCallback loadCallback)
	{
		boolean ideaSwitchOn = SPHelper.getInstance().isIdeaSwitchOn();
		if (!enabled || !ideaSwitchOn || ideaBean == null || ideaBean.getChapterIdeaMap() == null)
		{
			return;
		}
		
		CacheTask task = new CacheTask();
		task.pageIndex = pageIndex;
		// basedOnPercent travels in forceReload and selects which rows saveIdeas and
		// loadMissingIdeas touch.
		task.forceReload = basedOnPercent;
		task.loadCallback = loadCallback;
		task.timestamp = System.currentTimeMillis();
		task.ideaBean = ideaBean;
		task.ideaMap = extractIdeasOutsideRange(ideaBean, pageIndex);
		
		taskQueue.add(task);
	}
	
	/**
	 * The interrupt makes a pending taskQueue.take() throw InterruptedException, which breaks the
	 * worker loop; tasks still queued are not run.
	 */
	public void stop()
	{
		if (cacheThread != null)
		{
			cacheThread.interrupt();
		}
	}
	
	/**
	 * Every chapter outside the kept range is removed from the bean's own map through the key-set
	 * iterator and returned in a new map. With both window sizes at 1, the test diff >= 1 or diff
	 * <= -1 moves every chapter except pageIndex itself: for pageIndex 5 and chapters 4, 5 and 6,
	 * chapters 4 and 6 move out and only 5 stays.
	 */
	private ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> extractIdeasOutsideRange(ChapterIdeas ideaBean,
	        int pageIndex)
	{
		if (ideaBean == null || ideaBean.getChapterIdeaMap() == null)
		{
			return null;
		}
		
		ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> outsideMap = new ConcurrentHashMap<>();
		
		Iterator<Integer> iterator = ideaBean.getChapterIdeaMap().keySet().iterator();
		while (iterator.hasNext())
		{
			int chapterId = iterator.next();
			
			int diff = chapterId - pageIndex;
			if (diff >= pagesAfter || diff <= -pagesBefore)
			{
				outsideMap.put(chapterId, ideaBean.getChapterIdeaMap().get(chapterId));
				iterator.remove();
			}
		}
		
		return outsideMap;
	}
	
	/**
	 * Stored rows are replaced per chapter: all rows of the given chapters in this percent mode
	 * are deleted, then one entry per inner key is inserted. A chapter with a null inner map is
	 * still deleted but gets no rows back, and a null count is stored as 0.
	 */
	private void saveIdeas(ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> chapterIdeaMap, boolean basedOnPercent)
	{
		if (chapterIdeaMap == null || chapterIdeaMap.size() == 0)
		{
			return;
		}
		
		ArrayList<Integer> chapterList = new ArrayList<>();
		Iterator<Integer> iterator = chapterIdeaMap.keySet().iterator();
		ArrayList<IdeaCountEntry> entryList = new ArrayList<>();
		while (iterator.hasNext())
		{
			int chapterId = iterator.next();
			ConcurrentHashMap<Double, Integer> ideaNumMap = chapterIdeaMap.get(chapterId);
			
			chapterList.add(chapterId);
			if (ideaNumMap == null)
			{
				continue;
			}
			
			for (Double percent : ideaNumMap.keySet())
			{
				Integer count = ideaNumMap.get(percent);
				IdeaCountEntry entry = new IdeaCountEntry();
				entry.bookId = bookItem.mBookID;
				entry.chapterId = chapterId;
				entry.groupId = percent;
				entry.percent = basedOnPercent;
				entry.num = count != null ? count : 0;
				entryList.add(entry);
			}
		}
		
		IdeaNumTable.getInstance().deleteChapters(bookItem.mBookID, basedOnPercent,
		        chapterList.toArray(new Integer[chapterList.size()]));
		IdeaNumTable.getInstance().insertAll(entryList);
	}
	
	/**
	 * Every id from pageIndex - pagesBefore to pageIndex + pagesAfter that the bean lacks is
	 * queried. For pageIndex 5 with only chapter 5 in the bean, chapters 4 and 6 are queried; ids
	 * below 1 are not filtered here.
	 */
	private ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> loadMissingIdeas(ChapterIdeas ideaBean, int pageIndex, boolean basedOnPercent)
	{
		ArrayList<Integer> chapterList = new ArrayList<>();
		for (int i = pageIndex - pagesBefore; i <= pageIndex + pagesAfter; i++)
		{
			if (!ideaBean.hasChapter(i))
			{
				chapterList.add(i);
			}
		}
		
		ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> loadedMap = 
				IdeaNumTable.getInstance().queryNums(bookItem.mBookID, basedOnPercent,
				        chapterList.toArray(new Integer[chapterList.size()]));
		
		return loadedMap;
	}
	
	private class CacheThread extends Thread
	{
		@Override
		public void run()
		{
			while (true)
			{
				try
				{
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					CacheTask task = taskQueue.take();
					final int pageIndex = task.pageIndex;
					boolean forceReload = task.forceReload;
					final IdeaManager.ChapterIdsCallback loadCallback = task.loadCallback;
					final ChapterIdeas ideaBean = task.ideaBean;
					
					// The kept ids are the window ids above 0, so pageIndex 1 keeps chapters 1 and
					// 2. Rows for every other chapter of the book are deleted from both tables.
					if (task.removeOnly)
					{
						ArrayList<Integer> chapterList = new ArrayList<>();
						for (int i = pageIndex - pagesBefore; i <= pageIndex + pagesAfter; i++)
						{
							if (i > 0)
							{
								chapterList.add(i);
							}
						}
						ServerIdeaTable.getInstance().deleteChaptersNotIn(bookItem.mBookID, chapterList);
						IdeaNumTable.getInstance().deleteChaptersNotIn(bookItem.mBookID, chapterList);
						continue;
					}
					
					saveIdeas(task.ideaMap, forceReload);
					final ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> loaded = loadMissingIdeas(ideaBean, pageIndex, forceReload);
					mainHandler.post(new Runnable() 
					{
						@Override
						public void run()
						{
							// Only the first key of the loaded map is checked: if that chapter is
							// already in the bean the whole map is skipped, otherwise all of it is
							// added.
							if (loaded != null && loaded.size() > 0)
							{
								Iterator<Integer> iterator = loaded.keySet().iterator();
								Integer key = null;
								if (iterator.hasNext())
								{
									key = iterator.next();
								}
								if (ideaBean.getChapterIdeaMap() == null || !ideaBean.getChapterIdeaMap().containsKey(key))
								{
									ideaBean.addChapterIdeas(loaded);
								}
							}
							
							// The callback fires with true whenever the query returned a map, even
							// an empty one.
							if (loaded != null && loadCallback != null)
							{
								ArrayList<Integer> chapterList = new ArrayList<>();
								Iterator<Integer> iterator = loaded.keySet().iterator();
								while (iterator.hasNext())
								{
									chapterList.add(iterator.next());
								}
								loadCallback.onChapterIdsLoaded(true, chapterList);
							}
						}
					});
				}
				catch (InterruptedException e)
				{
					// An interrupt, as sent by stop(), ends the thread; any other exception only
					// drops the current task.
					LOG.e(e);
					break;
				}
				catch (Exception e)
				{
					LOG.e(e);
				}
			}
		}
	}
	
	/**
	 * A queue entry is either a remove-only request carrying just pageIndex, or a cache request
	 * carrying the bean, its trimmed chapters, the percent mode and the callback.
	 */
	private class CacheTask
	{
		int pageIndex;
		boolean forceReload;
		ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> ideaMap;
		long timestamp;
		boolean removeOnly;
		IdeaManager.ChapterIdsCallback loadCallback;
		ChapterIdeas ideaBean;
	}
}
