/*
 * Describes one chapter's pages together with per-page danmu state. Pages are kept in mPages,
 * guarded by that list's own lock and deduplicated by pageId. Each PageInfo points back to its
 * chapter, whose mChapteDanmuCounts map supplies per-page counts. A PageInfo lazily creates a
 * DanmuManager and asks it to refresh the chapter counts when they are unknown or older than five
 * minutes, then loads the page's danmu when the count is not 0.
 */
package com.torbedor.iReader.cartoon;

import android.text.format.DateUtils;

import com.android.internal.util.Predicate;

import app.danmu.DanmuManager;
import app.util.media.ReaderUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 章节内容总述 。
 * 
 */
public class CartoonPaintHead implements Serializable {
	/**
	 * 章节ID
	 */
	public int mChapID;
	public String mChapName;
	
	public String mBookId;
	public String mBookName;

	/**
	 * 本章总大小
	 */
	public int mSize;

	/**
	 * 打开的本地类型
	 */
	public int mOpenType;
	/**
	 * 阅读类型，2.动画线格 
	 */
	public int mReadType;
	/**
	 * epub的地址
	 */
	public String mEpubURL;

	/**
	 * 每一页的宽高地址信息.
	 */
	public List<PageInfo> mPages = new ArrayList<PageInfo>();
	/**
	 * Per-page danmu counts keyed by pageId; while this map is null, counts read as -1 (unknown)
	 * and increments are dropped.
	 */
	public ConcurrentHashMap<Integer, Integer> mChapteDanmuCounts;
	public long mFetchChapterDanmuInfoTime;

	public CartoonPaintHead() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	/**
	 * Read type 2 marks the line layout, and changeReaderTypeToLine sets that value.
	 */
	public boolean isCartoonLine() {
		return mReadType == 2;
	}

	public void changeReaderTypeToLine() {
		mReadType = 2;
	}

	public static class PageInfo {
		public CartoonPaintHead chapter;
		public int pageId; // 图片排序ID
		public String imageUrl; // 本页图片的链接
		public String imagePath; // 本页图片的本地路径
		public int pageType;
		public int pageWidth; // 图片的宽度
		public int pageHeight; // 本页图片的高度

		public int startOffset;
		public int endOffset;

		public int sortOrder;

		private DanmuManager danmuData;

		public long lastDanmuTime;

		public PageInfo(CartoonPaintHead chapter) {
			this.chapter = chapter;
			if (Boolean.FALSE) {
				System.out.println(Predicate.class);
			}
		}

		/**
		 * A long page is one whose pageHeight is 2000 or more.
		 */
		public boolean isLongPage() {
			return this.pageHeight >= 2000;
		}

		/**
		 * Synchronized so that the lazy manager creation and the fetch decision run for one caller
		 * at a time. A count of -1 or an expired fetch time triggers fetchDanmu. Page danmu are
		 * loaded only when snyc is true and the count is not 0, so an unknown count of -1 still
		 * loads.
		 */
		public synchronized DanmuManager loadDanmu(boolean snyc) {
			if (danmuData == null) {
				danmuData = new DanmuManager();
			}
			if (chapter == null) {
				return danmuData;
			}

			if (chapter.getPageDanmuCount(pageId) == -1
					|| ReaderUtils.isExpired(chapter.mFetchChapterDanmuInfoTime, DateUtils.MINUTE_IN_MILLIS * 5)) {
				fetchDanmu();
			}

			if (chapter.getPageDanmuCount(pageId) != 0 && snyc) {
				danmuData.loadDanmus(this);
			}

			return danmuData;
		}

		public DanmuManager getDanmu() {
			if (danmuData == null) {
				danmuData = new DanmuManager();
			}
			return danmuData;
		}

		private void fetchDanmu() {
			if (danmuData == null) {
				danmuData = new DanmuManager();
			}

			if (chapter != null) {
				danmuData.loadChapterDanmuCounts(this);
			}
		}

		public void loadDanmuFile(String filePathString) {
			if (danmuData == null) {
				danmuData = new DanmuManager();
			}

			if (chapter != null) {
				danmuData.launchDanmu(filePathString, this);
			}

		}

		/**
		 * Cancels the pending request but keeps the manager. clearDanmu instead pauses the manager
		 * and drops it, so the next access builds a new one.
		 */
		public void releaseDanmu() {
			if (danmuData != null) {
				danmuData.cancelRequest();
			}
		}

		/**
		 * Resets lastDanmuTime and raises this page's count by one; when the count map is null,
		 * nothing is recorded.
		 */
		public void countDanmu() {
			lastDanmuTime = 0;
			chapter.addPageDanmuCount(pageId);
		}

		public int getDanmuCount() {
			return chapter != null ? chapter.getPageDanmuCount(pageId) : -1;
		}
		
		public synchronized void clearDanmu() {
			if (danmuData != null) {
				danmuData.pauseAll();
				danmuData = null;
			}
		}

		public int getDanmuLimit() {
			return 1000;
		}
	}

	/**
	 * Returns null for an id outside 0..size-1; the id is a list position, not a pageId.
	 */
	public PageInfo getPage(int id) {
		synchronized (mPages) {
			if (id < mPages.size() && id >= 0)
				return mPages.get(id);
			return null;
		}
	}

	public int getPageSize() {
		synchronized (mPages) {
			return mPages.size();
		}
	}

	/**
	 * Returns the live list itself; the lock covers only the return, not any iteration done
	 * afterwards.
	 */
	public List<PageInfo> getPages() {
		synchronized (mPages) {
			return mPages;
		}
	}

	/**
	 * The first page added for a given pageId is kept, and later pages with the same pageId are
	 * ignored.
	 */
	public void addPage(PageInfo page) {
		synchronized (mPages) {
			int size = mPages.size();
			for (int i = 0; i < size; i++) {
				PageInfo p = mPages.get(i);
				if (p.pageId == page.pageId) {
					return;
				}
			}
			mPages.add(page);
		}
	}
	
	/**
	 * Returns 0 when the map exists but has no entry for the page, and -1 when there is no map or
	 * when any exception is thrown while reading.
	 */
	private int getPageDanmuCount(int pageId) {
		try {
			if (mChapteDanmuCounts != null) {
				return mChapteDanmuCounts.get(pageId) == null ? 0 : mChapteDanmuCounts.get(pageId);
			}
		} catch (Throwable e) {
			
		}
		return -1;
	}
	
	/**
	 * A missing entry starts at 1, so an empty page goes to 1 and then to 2.
	 */
	private void addPageDanmuCount(int pageId) {
		if (mChapteDanmuCounts != null) {
			int count = mChapteDanmuCounts.get(pageId) == null ? 1 : mChapteDanmuCounts.get(pageId) + 1;
			mChapteDanmuCounts.put(pageId, count);
		}
	}

}
