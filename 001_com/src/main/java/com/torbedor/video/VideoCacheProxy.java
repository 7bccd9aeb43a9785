/*
 * Serves video to a local player through a block cache. Each request URL carries the real address
 * in its path query parameter, and the bytes are written back as an HTTP response. The remote file
 * is split into 2 MiB blocks, each cached in a file named by the URL digest and the block index.
 * For each block, the stream reads the cached file if it exists, or else the download task for
 * that block, and queues downloads for the next prefetchCount blocks. The total length comes from
 * memory, a saved info file, or a HEAD request.
 */
package com.torbedor.video;

import android.net.Uri;
import android.text.TextUtils;

import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;
import com.torbedor.net.NetworkTypeProvider;

import app.download.StreamDownloadTask;
import app.net.LoggingRequest;
import app.task.TaskEntry;
import app.task.TaskManager;
import app.util.AppLog;
import app.util.DigestUtils;
import app.util.FileUtils;
import app.util.ReadableSource;
import app.util.StorageDirs;

import server.HttpResponses;
import server.LayoutConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

public class VideoCacheProxy implements LayoutConfig {

	/**
	 * Download ranges and cache file names are aligned to this 2 MiB block size.
	 */
	private static final int BLOCK_SIZE = 2 * 1024 * 1024;
	/**
	 * How long requestContentLength waits for the HEAD response headers.
	 */
	private static final int WAIT_TIMEOUT_MS = 20 * 1000;

	/**
	 * Static, so a value set through any instance applies to all instances. A value of 0 or less
	 * disables prefetching.
	 */
	private static int prefetchCount;
	private NetworkTypeProvider netConfig;
	/**
	 * Maps each download URL to its total length. It is filled by the HEAD callback.
	 */
	private Map<String, Integer> contentLengths;

	public VideoCacheProxy(NetworkTypeProvider config) {
		this.netConfig = config;
		this.contentLengths = new HashMap<>();
	}

	@Override
	public boolean writeResource(OutputStream out, String url, int start, int end) throws IOException {
		Uri uri = Uri.parse(url);
		String downloadUrl = uri.getQueryParameter("path");
		if (downloadUrl == null || downloadUrl.equals("")) {
			HttpResponses.writeError(out, url);
			return false;
		} else {
			String cachePath = buildCachePath(downloadUrl, start);
			return streamRange(downloadUrl, cachePath, out, start, end);
		}
	}

	public void setPrefetchCount(int count) {
		prefetchCount = count;
	}

	private TaskEntry newDownloadTask(String downloadUrl, String cachePath, int start) {
		//start should be aligned with block size
		start = start / BLOCK_SIZE * BLOCK_SIZE;
		StreamDownloadTask task = new StreamDownloadTask(netConfig);
		task.configure(downloadUrl, cachePath, true);
		// The range is inclusive. Example: start 5,000,000 aligns to 4,194,304, so the task
		// fetches bytes 4,194,304 to 6,291,455.
		task.setRange(start, start - 1 + BLOCK_SIZE);
		task.start();
		return new TaskEntry(cachePath, task);
	}

	/**
	 * Throws IOException when no cache directory exists. Example: offset 3,000,000 lies in block
	 * 1, which gives the name digest_1.
	 */
	private String buildCachePath(String downLoadUrl, int start) throws IOException {
		File dir = StorageDirs.getCacheDir();
		if (dir == null) {
			throw new IOException();
		}
		int idx = chunkIndex(start);
		String urlMd5 = DigestUtils.digestString(downLoadUrl);
		String cacheUrl = urlMd5 + "_" + idx;
		return new File(dir, cacheUrl).getAbsolutePath();
	}

	/**
	 * Stores the length as one decimal line for readCachedLength. Any failure to write it is
	 * ignored.
	 */
	public void saveContentLength(String downLoadUrl, int length) {
		BufferedWriter writer = null;
		try {
			File file = StorageDirs.getInfoFile(downLoadUrl);
			writer = new BufferedWriter(new FileWriter(file));
			writer.write(String.valueOf(length));
		} catch (Exception e) {

		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns 0 when the info file is missing, unreadable or not a number. The caller treats 0 as
	 * no cached length.
	 */
	public int readCachedLength(String downLoadUrl) {
		int length = 0;
		File file = StorageDirs.getInfoFile(downLoadUrl);
		if (file == null || !file.exists()) {
			return 0;
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			length = Integer.parseInt(reader.readLine());
		} catch (Exception e) {
			return 0;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return length;
	}

	private int chunkIndex(int offset) {
		return offset / BLOCK_SIZE;
	}

	private boolean streamRange(String downLoadUrl, String cachePath, OutputStream out, int start, int end) throws IOException {
		// A start of -1 selects a full response; any other start gives a partial response from
		// that offset to the end. requestContentLength throws when no length can be found.
		boolean streamWhole = start == -1;
		start = start == -1 ? 0 : start;
		int length = requestContentLength(downLoadUrl);
		if (streamWhole) {
			streamWhole(downLoadUrl, out, length);
		} else {
			streamFrom(downLoadUrl, out, length, start);
		}
		return true;
	}

	/**
	 * Copies bytes 0 to length-1 in reads of at most 32 KiB. It opens a new source whenever it
	 * crosses a block boundary or the last read returned -1.
	 */
	private void streamWhole(String downLoadUrl, OutputStream out, int length) throws IOException {
		HttpResponses.writeHeader(out, length, "video/mpeg4");
		byte[] buf = new byte[1024 * 32];
		int streamed = 0;
		int cur = -1;
		int len = 0;
		ReadableSource content = null;

		try {
			while (streamed < length) {
				int idx = chunkIndex(streamed);
				if (cur != idx || len == -1) {
					if (content != null)
						content.close();
					content = openChunk(downLoadUrl, streamed, length);
					cur = idx;
				}
				// The position within the block, and the read is capped so it stops at the block's
				// end. Example: streamed 2,100,000 gives block 1, position 2,848 and count 32,768.
				int start = streamed % BLOCK_SIZE;
				int count = BLOCK_SIZE - start;
				if (count > buf.length) count = buf.length;
				if (content != null) {
					len = content.read(buf, start, count);
					if (len > 0) {
						out.write(buf, 0, len);
						streamed += len;
					}
				}
			}
			if (content != null)
				content.close();
		} catch (Exception e) {
			if (content != null)
				content.close();
		}

		out.close();
	}

	/**
	 * Runs the same block loop as streamWhole, but starts at start.
	 */
	private void streamFrom(String downLoadUrl, OutputStream out, int length, int start) throws IOException {
		// Content-Range runs from start to length - 1 of length (the end passed is exclusive), and
		// the body is length - start bytes.
		HttpResponses.writeRangeHeader(out, length - start, "video/mpeg4", start, length, length);
		byte[] buf = new byte[1024 * 32];
		int streamed = start;
		int cur = -1;
		int len = 0;
		ReadableSource content = null;

		try {
			while (streamed < length) {
				int idx = chunkIndex(streamed);
				if (cur != idx || len == -1) {
					if (content != null)
						content.close();
					content = openChunk(downLoadUrl, streamed, length);
					cur = idx;
				}
				int begin = streamed % BLOCK_SIZE;
				int count = BLOCK_SIZE - begin;
				if (count > buf.length) count = buf.length;
				if (content != null) {
					len = content.read(buf, begin, count);
					if (len > 0) {
						out.write(buf, 0, len);
						streamed += len;
					}
				}
			}
			if (content != null)
				content.close();
		} catch (Exception e) {
			if (content != null)
				content.close();
		}

		out.close();
	}

	/**
	 * Reads a finished block file through a FileChannel positioned at the requested offset. If the
	 * file cannot be opened, chan stays null and every read throws IOException, which ends the
	 * streaming loop.
	 */
	class ChunkReader implements ReadableSource {
		private FileChannel chan;

		public ChunkReader(String fileName) {
			try {
				RandomAccessFile file = new RandomAccessFile(fileName, "rw");
				chan = file.getChannel();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		@Override
		public int read(byte[] buffer, int offset, int count) throws IOException {
			if (chan == null) throw new IOException();
			chan.position(offset);
			ByteBuffer buf = ByteBuffer.wrap(buffer);
			return chan.read(buf);
		}

		@Override
		public void close() {
			try {
				if (chan != null)
					chan.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * If the block's file exists, it is read directly. Otherwise the task registered for that path
	 * is reused, or a new one is started when none exists or the old one has finished. The
	 * class-level lock stops two streams from starting the same block twice.
	 */
	private ReadableSource openChunk(String downLoadUrl, int offset, int length) throws IOException {
		String path = buildCachePath(downLoadUrl, offset);
		if (FileUtils.fileExists(path)) {
			prefetchChunks(downLoadUrl, offset, length);
			return new ChunkReader(path);
		} else {
			TaskEntry entry;
			synchronized (VideoCacheProxy.class) {
				entry = TaskManager.getInstance().getTask(path);
				if (entry == null || entry.getTask().isFinished()) {
					entry = newDownloadTask(downLoadUrl, path, offset);
					TaskManager.getInstance().addTask(entry);
				}
			}
			prefetchChunks(downLoadUrl, offset, length);
			return (StreamDownloadTask) entry.getTask();
		}

	}

	/**
	 * Checks memory first, then the info file, and only then sends a HEAD request, blocking up to
	 * WAIT_TIMEOUT_MS for its headers.
	 */
	private int requestContentLength(String downLoadUrl) throws IOException {
		if (contentLengths.containsKey(downLoadUrl)) {
			return contentLengths.get(downLoadUrl);
		}
		int cacheLength = readCachedLength(downLoadUrl);
		if (cacheLength > 0) {
			return cacheLength;
		}
		final Object lock = new Object();
		LoggingRequest downloadTask = new LoggingRequest(netConfig);
		downloadTask.setListener(new HttpChannelListener() {
			@Override
			public void onHttpEvent(HttpRequestTask task, int what, Object data) {
				// For this event code, data is cast to the header map.
				if (what == 10) {
					HashMap<String, String> header = (HashMap<String, String>) data;
					synchronized (lock) {
						// Redirect responses return without notifying, so the waiter keeps waiting
						// for the final response's headers or for the timeout.
						if (task.isRedirect())
							return;
						String mimeType = header.get("content-type");
						String contentLength = header.get("content-length");
						// A length is stored only when content-length is non-empty and
						// content-type contains "video". The waiter is woken in every non-redirect
						// case.
						if (!TextUtils.isEmpty(contentLength) && !TextUtils.isEmpty(mimeType) && mimeType.contains("video")) {
							try {
								int nContentLength = Integer.parseInt(contentLength);
								contentLengths.put(downLoadUrl, nContentLength);
								saveContentLength(downLoadUrl, nContentLength);
							} catch (Exception e) {
							}
						}
						lock.notifyAll();
					}

				}
			}
		});
		downloadTask.head(downLoadUrl);
		// Interruption is ignored; the map check below decides the result.
		synchronized (lock) {
			try {
				lock.wait(WAIT_TIMEOUT_MS);
			} catch (InterruptedException e) {
			}
		}
		// A missing or zero length ends the request with IOException.
		if (!contentLengths.containsKey(downLoadUrl) || contentLengths.get(downLoadUrl) == 0) {
			throw new IOException();
		}
		return contentLengths.get(downLoadUrl);
	}

	/**
	 * Queues downloads for the next prefetchCount blocks after offset and stops at the end of the
	 * file. Cached blocks and blocks that already have a task are skipped. Example: offset
	 * 1,000,000, prefetchCount 2 and length 5,000,000 queue start 3,097,152, which is block 1. The
	 * next start, 5,194,304, reaches length and stops the loop.
	 */
	private void prefetchChunks(String url, int offset, int length) throws IOException {
		for (int i = 1; i < prefetchCount + 1; i++) {
			AppLog.logError("LOG", "cache next chip");
			int start = i * BLOCK_SIZE + offset;
			if (start >= length) {
				break;
			}
			String cachePath = buildCachePath(url, start);
			if (!FileUtils.fileExists(cachePath)) {
				synchronized (VideoCacheProxy.class) {
					TaskEntry entry = TaskManager.getInstance().getTask(cachePath);
					if (entry == null) {
						entry = newDownloadTask(url, cachePath, start);
						TaskManager.getInstance().addTask(entry);
					}
				}
			}
		}
	}

	/**
	 * Both methods return constants: range requests are always accepted and the proxy always
	 * reports itself ready.
	 */
	@Override
	public boolean supportsRange() {
		return true;
	}

	@Override
	public boolean isReady() {
		return true;
	}
}
