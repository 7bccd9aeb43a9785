/*
 * Coalesces cache requests by URL key and hands them to a background disk dispatcher. Each submit
 * builds a request, and enqueue puts only the first request per key on the priority queue, while
 * later ones wait in that key's list. When the queued request finishes, the shared callback
 * removes the whole list and reports to the listener of the most recently added request, so one
 * fetch serves all duplicates. cancel removes the list and cancels the queued head request.
 */
package com.torbedor.net.httpCache;

import com.torbedor.net.httpCache.UIHttpCacheEventListener.From;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 文件缓存...
 */
public class HttpCacheManager {
	private static HttpCacheManager instance;

	/**
	 * 当前的存在硬盘队列
	 */
	private final PriorityBlockingQueue<HttpCacheRequest> taskQueue;
	/**
	 * Maps each key that has a request in flight to the requests submitted for it, in order. The
	 * first element is the one placed on taskQueue. All access is guarded by this map's own
	 * monitor.
	 */
	private final Map<String, LinkedList<HttpCacheRequest>> pendingByKey = new HashMap<String, LinkedList<HttpCacheRequest>>();
	private final AtomicInteger sequence;

	/**
	 * Starts the dispatcher thread once, on the first getInstance call, sharing the queue it takes
	 * requests from.
	 */
	private HttpCacheManager() {
		this.taskQueue = new PriorityBlockingQueue<HttpCacheRequest>();
		this.sequence = new AtomicInteger();

		// page diskdispatch
		PageDiskDispatcher pageDiskDispatcher = new PageDiskDispatcher(this.taskQueue);
		pageDiskDispatcher.start();
	}

	public static HttpCacheManager getInstance() {
		if (instance == null) {
			synchronized (HttpCacheManager.class) {
				if (instance != null) {
					return instance;
				}
				instance = new HttpCacheManager();
			}
		}
		return instance;
	}

	public final void submit(String key, String destDirectory, HttpCacheResponseType responseType,
			UIHttpCacheEventListener listener) {
		// Uses disk data when present and refuses expired entries.
		this.submit(key, CacheDirectory.getInstance().getCacheBaseDir(), true, true, responseType, listener);
	}

	public final void submit(String key, String destDirectory, boolean acceptCached, boolean rejectExpired,
			HttpCacheResponseType responseType, UIHttpCacheEventListener listener) {
		// The request is always placed under the shared cache directory, and acceptCached becomes
		// the request's cacheable flag.
		String cacheBaseDir = CacheDirectory.getInstance().getCacheBaseDir();
		HttpCacheRequest request = new HttpCacheRequest(key, cacheBaseDir, acceptCached, rejectExpired,
				responseType);
		request.setListener(listener);
		this.enqueue(request);
	}

	public final void cancel(String key) {
		synchronized (pendingByKey) {
			LinkedList<HttpCacheRequest> requests = pendingByKey.remove(key);
			if (null != requests) {
				HttpCacheRequest headRequest = requests.getFirst();
				requests.clear();
				headRequest.cancel();
			}
		}
	}

	// ////////////////////////////////////// INNER ////////////////////////////////

	private void enqueue(HttpCacheRequest request) {
		request.setCallback(this.createCallback());
		// Sequence numbers come from one counter starting at 1, so requests of equal priority
		// leave the queue in submission order.
		request.setSequence(nextSequence());
		synchronized (pendingByKey) {
			if (pendingByKey.containsKey(request.key)) {
				LinkedList<HttpCacheRequest> queue = pendingByKey.get(request.key);
				if (null == queue) {
					queue = new LinkedList<HttpCacheRequest>();
				}
				queue.add(request);
				pendingByKey.put(request.key, queue);
			} else {
				LinkedList<HttpCacheRequest> queue = new LinkedList<HttpCacheRequest>();
				queue.add(request);
				pendingByKey.put(request.key, queue);

				taskQueue.add(request);
			}
		}
	}

	private HttpCacheCallback createCallback() {
		return new HttpCacheCallback() {
			@Override
			public void onResult(HttpCacheRequest request, HttpCacheResponseType type, Object result, From from) {
				synchronized (pendingByKey) {
					LinkedList<HttpCacheRequest> queue = pendingByKey.remove(request.key);
					if (null != queue) {
						// Only the last request's listener is called, and it is cleared
						// afterwards. Listeners of earlier duplicates receive nothing.
						HttpCacheRequest lastRequest = queue.getLast();
						queue.clear();
						UIHttpCacheEventListener listener = lastRequest.getListener();
						if (null != listener) {
							listener.onUIHttpEvent(lastRequest.filePath, lastRequest.key, type, result, from);
						}
						lastRequest.setListener((UIHttpCacheEventListener) null);
					}
				}
			}
		};
	}

	private int nextSequence() {
		return sequence.incrementAndGet();
	}
}
