/*
 * Provides one shared cache directory under the app cache path and keeps it bounded.
 * getCacheBaseDir creates the folder on demand. trimCache runs after each network response is
 * handled and deletes all but the 50 most recently modified files.
 */
package com.torbedor.net.httpCache;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 缓存的目录
 * */
class CacheDirectory {
	/**
	 * 缓存目录名
	 */
	private static final String CACHE_DIR_NAME = "cacheBase/";
	/**
	 * 缓存的最大条目数
	 */
	private static final int MAX_CACHED_FILES = 50;

	private CacheDirectory() {
	}

	/**
	 * Creates the instance on first use. The null check inside the lock stops a second thread that
	 * passed the outer check from building another one.
	 */
	public static CacheDirectory getInstance() {
		if (instance == null) {
			synchronized (CacheDirectory.class) {
				if (instance != null) {
					return instance;
				}
				instance = new CacheDirectory();
			}
		}
		return instance;
	}

	private static CacheDirectory instance;

	/**
	 * Appends cacheBase/ to the app cache path, so the returned path always ends in a slash. mkdir
	 * creates only the last level, and its result is ignored.
	 */
	protected String getCacheBaseDir() {
		String directory = PATH.getCacheDir() + CACHE_DIR_NAME;
		File cachedir = new File(directory);
		if (!cachedir.exists()) {
			cachedir.mkdir();
		}
		return directory;
	}

	protected void trimCache() {
		try {
			File cacheDirectory = new File(getCacheBaseDir());
			if (cacheDirectory.exists() && cacheDirectory.isDirectory()) {
				File[] files = cacheDirectory.listFiles();
				// Example: with 53 files, the list is sorted newest first and indexes 50 to 52
				// (the three oldest) are deleted. With 50 or fewer files, nothing is touched.
				if (files != null && files.length > MAX_CACHED_FILES) {
					List<File> datumList = Arrays.asList(files);
					// 按最后修改时间排序,最新的在前
					Collections.sort(datumList, new Comparator() {
						@Override
						public int compare(Object object1, Object object2) {
							File file1 = (File) object1;
							File file2 = (File) object2;
							return compareByModified(file1, file2);
						}

						public int compareByModified(File file1, File file2) {
							if (file1.lastModified() > file2.lastModified())
								return -1;
							else
								return 1;
						}
					});
					// 循环清除目录缓存
					for (int index = MAX_CACHED_FILES, c = datumList.size(); index < c; index++) {
						File deletedFile = datumList.get(index);
						FILE.deleteFileSafe(deletedFile);
					}
				}
			}
		} catch (Exception e) {
			return;
		}
	}
}
