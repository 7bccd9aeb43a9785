/*
 * Runs as a background thread that loops while stopped is false. Each pass takes up to 50 records
 * from the shared LogQueue and appends them as CRLF-separated JSON lines to an integer-named log
 * file, then checks whether an upload is due. A pass that yields no text sleeps one minute instead
 * of writing. The upload interval is static and shared by every instance; it defaults to one hour
 * and has a five-minute floor.
 */
package app.diagnostics;

import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * Http通道错误日志写入线程
 *
 */
public class ErrLogWriter extends Thread {

	private static final int MAX_FILE_COUNT = 5;
	/**
	 * 40960 bytes. A file this size or larger is not appended to, but the oldest file is deleted
	 * only when the newest one is strictly larger.
	 */
	private static final int MAX_FILE_SIZE = 10 * 4096;
	private static final int MAX_BATCH_SIZE = 50;
	private static final int IDLE_WAIT_MS = 60 * 1000;
	private static final int MIN_UPLOAD_INTERVAL = 5 * 60 * 1000;
	private static final boolean DEBUG = false;
	private static long uploadInterval = 60 * 60 * 1000;
	private LogRecord currentRecord;
	private HashSet<Integer> sentHashes;
	private boolean stopped;
	private StringBuilder buffer = new StringBuilder();
	private Object lock = new Object();
	private long lastUploadTime;
	private volatile boolean waiting;

	/**
	 * The manager's timeout is adopted only when it is above 300000 ms; for example, 120000 leaves
	 * the interval unchanged.
	 */
	public ErrLogWriter() {
		long timeout = MonitorUploadManager.getTimeout();
		if (timeout > MIN_UPLOAD_INTERVAL) {
			uploadInterval = timeout;
		}
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	@Override
	public void run() {
		while (!stopped) {
			String batch = buildBatch();
			LOG.E("LOG", "write:" + batch);
			writeToFile(batch);
			uploadChannelErrIfDue();
		}
	}

	public static void setUploadInterval(long time) {
		if (time < MIN_UPLOAD_INTERVAL) {
			return;
		}
		uploadInterval = time;
	}

	private void writeBytes(OutputStream os, byte[] bytes) {
		if (os != null && bytes != null) {
			try {
				os.write(bytes);
				os.flush();
			} catch (IOException e) {
				LOG.e(e);
			}
		}
		// The flag is cleared before notifying, so one set flag wakes one thread waiting on lock
		// only once.
		if (waiting) {
			waiting = false;
			synchronized (lock) {
				lock.notify();
			}
		}
	}

	/**
	 * 创建要输出的数据
	 */
	private String buildBatch() {
		// 每个Batch重用对象
		buffer.delete(0, buffer.length());
		// 每次打包上传,清空历史数据
		if (sentHashes == null) {
			sentHashes = new HashSet<Integer>();
		} else {
			sentHashes.clear();
		}
		try {
			JSONObject json = new JSONObject();
			int count = 0;
			// isEmpty is checked before take so the thread does not block on an empty queue.
			// Duplicates are dropped by hashCode only within one batch, because sentHashes is
			// cleared on each call.
			while (!stopped && count < MAX_BATCH_SIZE && !LogQueue.getInstance().isEmpty()) {
				currentRecord = LogQueue.getInstance().take();
				if (currentRecord != null && !TextUtils.isEmpty(currentRecord.data)
						&& !sentHashes.contains(currentRecord.hashCode())) {
					// The single JSONObject is reused, so each put overwrites the previous
					// record's value.
					json.put("data", currentRecord.data);
					json.put("time", currentRecord.time);
					json.put("", Device.getDeviceId());
					json.put("", Account.getInstance().getUserName());
					json.put("net", currentRecord.netType);
					buffer.append(json.toString());
					buffer.append("\r\n");
					sentHashes.add(currentRecord.hashCode());
					count++;
				}
			}
		} catch (Exception e) {
			LOG.e(e);
		}
		return buffer.toString();
	}

	private void uploadChannelErrIfDue() {
		// 是否到下次更新时间
		if (lastUploadTime == 0) {
			// The time is read from preferences only while the field is zero; if nothing is
			// stored, the difference exceeds the interval and the first check uploads.
			lastUploadTime = SPHelper.getInstance().getLong("up_hc_err_timeout", 0);
		}
		long time = System.currentTimeMillis();
		// The time is recorded before the enabled check, so a disabled or null uploader still
		// waits a full interval.
		if (Math.abs(time - lastUploadTime) > uploadInterval) {
			lastUploadTime = time;
			LOG.E("LOG", "start upload channel err log");
			if (MonitorUploadManager.isUploadEnabled()) {
				MonitorUploader up = MonitorUploadManager.uploadChannelErrLog();
				if (up != null) {
					up.upload();
				}
			}
		}
	}

	private void writeToFile(String content) {
		OutputStream os = null;
		try {
			if (!TextUtils.isEmpty(content)) {
				byte[] bytes;
				try {
					bytes = content.getBytes("utf-8");
					// A null stream makes the wrapper throw, and the batch is logged and dropped.
					// If wrapping throws after opening, os still holds the file stream, which
					// finally closes.
					os = openLogFile();
					os = new MappedOutputStream(os);
					writeBytes(os, bytes);
				} catch (Exception e) {
					LOG.e(e);
				}
			} else {
				try {
					Thread.sleep(IDLE_WAIT_MS);
				} catch (Exception e) {
				}
			}
		} finally {
			Util.close(os);
		}
	}

	private OutputStream openLogFile() {
		// Root is joined directly to the numeric file name, so it must end with a separator.
		String root = PATH.getMonitorHttpChannelErrLogPath();
		LogFileInfo info = scanLogFiles(root);
		int size = (int) FILE.getSize(info.newestPath);
		if (size > MAX_FILE_SIZE && info.count >= MAX_FILE_COUNT) {
			FILE.delete(info.oldestPath);
		}
		boolean canAppend = !TextUtils.isEmpty(info.newestPath) && size < MAX_FILE_SIZE;
		// A new file gets index maxIndex + 1. For example, with files 3 to 7 where 7 is 41000
		// bytes, file 3 is deleted and file 8 is opened. With no files found, the new index is 0,
		// because maxIndex starts at -1.
		String logPath = canAppend ? info.newestPath : (root + (info.maxIndex + 1));
		try {
			File logFile = new File(logPath);
			if (!logFile.exists()) {
				LOG.E("LOG", "try Create New File");
				if (!logFile.createNewFile()) {
					throw new IOException();
				}
			}
			LOG.E("LOG", "LogFile:" + logPath);
			return new FileOutputStream(logFile, true);
		} catch (Exception e) {
			LOG.e(e);
		}
		return null;
	}

	private LogFileInfo scanLogFiles(String root) {
		File dir = new File(root);
		LogFileInfo info = new LogFileInfo();
		if (dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles(new FileFilter() {
				{
					if (Boolean.FALSE) {
						System.out.println(Predicate.class);
					}
				}

				@Override
				public boolean accept(File pathname) {
					return pathname.isFile();
				}
			});
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					try {
						String name = files[i].getName();
						// Names that do not parse as integers throw here and are skipped without
						// being counted.
						int index = Integer.parseInt(name);
						info.count++;
						if (index > info.maxIndex) {
							info.maxIndex = index;
							info.newestPath = root + name;
						}
						if (index < info.minIndex || info.minIndex == -1) {
							info.minIndex = index;
							info.oldestPath = root + name;
						}
					} catch (Exception e) {
					}
				}
			}
		}
		return info;
	}

	class LogFileInfo {

		int count;
		int minIndex = -1;
		int maxIndex = -1;
		String newestPath;
		String oldestPath;

		LogFileInfo() {
			if (Boolean.FALSE) {
				System.out.println(Predicate.class);
			}
		}
	}
}
