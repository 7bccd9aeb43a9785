/*
 * Runs a background-priority thread that serves queued cache requests from disk where it can. Each
 * request taken is skipped if cancelled; otherwise it is checked against the disk entry for its
 * file. A missing entry, a non-cacheable request, a rejected expired entry or a null result sends
 * the request to the network. Anything else is delivered from cache through the request's
 * callback.
 */
package com.torbedor.net.httpCache;

import android.os.Process;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.httpCache.UIHttpCacheEventListener.From;

import java.util.concurrent.BlockingQueue;

class PageDiskDispatcher extends Thread {
	private final BlockingQueue<HttpCacheRequest> taskQueue;
	private final DiskCache diskCache;

	/**
	 * This flag is read only after an interrupt, so quit takes effect once the thread is
	 * interrupted while waiting in take.
	 */
	private boolean stopped;

	PageDiskDispatcher(BlockingQueue<HttpCacheRequest> q) {
		super("Thread-PageDiskDispatcher");
		this.taskQueue = q;
		this.diskCache = new DiskCache();
	}

	void quit() {
		this.stopped = true;
	}

	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		while (true) {
			try {
				final HttpCacheRequest request = taskQueue.take();
				if (null != request && !request.isCancelled()) {
					// The shared DiskCache is handed over so a later network response can be
					// stored through it.
					request.setDiskCache(diskCache);
					final CacheEntry entry = diskCache.get(request.filePath);
					if (null == entry) {
						// 缓存文件不存在
						request.fetchFromNet();
						continue;
					}

					if (!request.cacheable) {
						// 该请求不可缓存
						request.fetchFromNet();
						continue;
					}

					Object cacheResult;
					if (request.responseType == HttpCacheResponseType.Strings) {
						cacheResult = decodeEntry(entry);
					} else {
						cacheResult = entry.data;
					}

					// 该请求不可为过期数据
					if (request.rejectExpired) {
						if (entry.isExpired()) {
							request.fetchFromNet();
							continue;
						}
					}

					if (!request.isCancelled()) {
						if (null != cacheResult) {
							deliver(request, cacheResult);
						} else {
							// no cached content
							request.fetchFromNet();
						}
					}
				}
			} catch (InterruptedException e) {
				LOG.E("log", e.getMessage());
				if (stopped) {
					return;
				}
				continue;
			}
		}
	}

	/**
	 * Undoes gzip and applies the charset from the headers. Any failure yields an empty string,
	 * which still counts as a result and is delivered.
	 */
	private Object decodeEntry(CacheEntry entry) {
		try {
			boolean gzip = CacheUtils.isGzip(entry.headers);
			LOG.I("HttpChannelCache", "Cache By Disk isGzip" + gzip);
			byte[] data = entry.data;
			if (gzip) {
				data = CacheUtils.decompress(data);
			}
			return new String(data, CacheUtils.getCharset(entry.headers));
		} catch (Exception e) {
		}
		return "";
	}

	private void deliver(HttpCacheRequest request, Object result) {
		final HttpCacheCallback callback = request.getCallback();
		if (null == callback) {
			return;
		}

		try {
			if (null == result) {
				throw new NullPointerException("---Result is Null---");
			}

			callback.onResult(request, request.responseType, result, From.Cache);
		} catch (Exception e) {
			callback.onResult(request, HttpCacheResponseType.Error, null, From.Cache);
		}
	}
}
