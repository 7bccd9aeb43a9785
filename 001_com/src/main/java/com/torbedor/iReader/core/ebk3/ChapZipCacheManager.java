/*
 * Tracks whole-book zip downloads, one per book, keyed by the chapter directory + bookId + ".z" in
 * an insertion-ordered map. addZipDownload only registers a download. startZipDownload deletes any
 * old file at that path and starts the registered download. cancelZipDownload cancels and drops an
 * entry, then starts the oldest remaining one. removeZipDownload drops an entry without cancelling
 * it.
 */
package com.torbedor.iReader.core.ebk3;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 整本下载 Manager
 */
public final class ChapZipCacheManager
{
	private LinkedHashMap<String, ChapCacheZipDownload> zipDownloads;
	private static ChapZipCacheManager sInstance;

	private ChapZipCacheManager()
	{
		zipDownloads = new LinkedHashMap<>();
	}

	public static ChapZipCacheManager getInstance()
	{
		if (sInstance == null)
		{
			synchronized (ChapZipCacheManager.class)
			{
				sInstance = new ChapZipCacheManager();
			}
		}

		return sInstance;
	}

	public synchronized void addZipDownload(int bookId, String url)
	{
		if (TextUtils.isEmpty(url))
		{
			return;
		}

		String downPath = PATH.getChapDir() + bookId + ".z";
		// A second add for the same book is ignored, so the first URL stays.
		if (zipDownloads.containsKey(downPath))
		{
			return;
		}

		ChapCacheZipDownload download = new ChapCacheZipDownload();
		download.init(url, downPath, 0, true);
		zipDownloads.put(downPath, download);
	}

	public synchronized void startZipDownload(int bookId)
	{
		if (bookId == 0)
		{
			return;
		}

		String downPath = PATH.getChapDir() + bookId + ".z";
		// The file is deleted even when no download is registered for this book.
		FILE.delete(downPath);

		if (!zipDownloads.containsKey(downPath))
		{
			return;
		}
		// Only a download registered earlier by addZipDownload can be started here.
		zipDownloads.get(downPath).start();
	}

	public synchronized void cancelZipDownload(String downPath)
	{
		if (TextUtils.isEmpty(downPath))
		{
			return;
		}

		if (zipDownloads.containsKey(downPath))
		{
			zipDownloads.get(downPath).cancel();
		}
		zipDownloads.remove(downPath);

		startNextZip();
	}

	public synchronized void removeZipDownload(String downPath)
	{
		if (TextUtils.isEmpty(downPath))
		{
			return;
		}

		if (zipDownloads.containsKey(downPath))
		{
			zipDownloads.remove(downPath);
		}
	}

	public synchronized void startNextZip()
	{
		if (zipDownloads.isEmpty())
		{
			return;
		}

		// The loop returns after its first pass, so only the oldest remaining download is started.
		Iterator<Map.Entry<String, ChapCacheZipDownload>> iterator = zipDownloads.entrySet().iterator();
		Map.Entry<String, ChapCacheZipDownload> next = null;
		while (iterator.hasNext())
		{
			next = iterator.next();
			next.getValue().start();
			return;
		}
	}
}
