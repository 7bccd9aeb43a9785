/*
 * Builds absolute path strings for DRM files: book-level and per-chapter files under
 * PATH.getDRMDir(), and per-file entries under a serialized EPUB book directory. Nothing is
 * created on disk; each method only concatenates.
 */
package com.torbedor.iReader.core.drm;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.PATH;

import java.io.File;

public class DrmFilePath {

	public static final int TYPE_0 = 0;
	public static final int TYPE_1 = 1;
	public static final int TYPE_2 = 2;
	public static final int TYPE_3 = 3;
	public static final int TYPE_4 = 4;
	public static final int TYPE_5 = 5;

	public DrmFilePath() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	/**
	 * 拼接zyesn文件全路径名称
	 */
	public static final String getZyesnFile(int bookId) {
		// Example: bookId 42 gives the DRM dir followed by 42.zyesn.
		return PATH.getDRMDir() + bookId + ".zyesn";
	}

	/**
	 * 拼接zyesnext文件全路径名称
	 */
	public static final String getZyesnextFile(int bookId) {
		return PATH.getDRMDir() + bookId + ".zyesnext";
	}

	/**
	 * 拼接zyesn分卷文件名
	 */
	public static final String getZyesnPartFile(int bookId, int partIndex) {
		// Example: bookId 42 and partIndex 3 give 42_3.zyesn in the DRM dir.
		return PATH.getDRMDir() + bookId + "_" + partIndex + ".zyesn";
	}
	
	/**
	 * 拼接zyesnext所在目录路径
	 */
	public static final String getZyesnextDir(int bookId) {
		// This is getZyesnextFile's path plus a trailing separator, so here that name is used as a
		// directory holding per-chapter files.
		return PATH.getDRMDir() + bookId + ".zyesnext" + File.separator;
	}
	
	/**
	 * 拼接zyesnext分卷文件名，文件名以章节index命名
	 */
	public static final String getZyesnextPartFile(int bookId, int chapIndex) {
		// Example: bookId 42 and chapIndex 7 give 42.zyesnext/7.zyesnext under the DRM dir.
		return getZyesnextDir(bookId) + chapIndex + ".zyesnext";
	}

	/**
	 * 拼接epub zyesn文件全路径名称
	 * 
	 * @param serialDir 书籍拆包目录
	 * @param fileIndex 文件索引
	 */
	public static final String getEpubZyesnFile(int serialDir, int fileIndex) {
		// The book directory path gets .zyesn appended as a directory name, then fileIndex.zyesn
		// is placed inside it.
		StringBuilder sb = new StringBuilder();
		sb.append(PATH.getSerializedEpubBookDir(serialDir));
		sb.append(".zyesn");
		sb.append(File.separator);
		sb.append(fileIndex);
		sb.append(".zyesn");
		return sb.toString();
	}

	/**
	 * 拼接epub zyesnext文件全路径名称
	 * 
	 * @param serialDir 书籍拆包目录
	 * @param fileIndex 文件索引
	 */
	public static final String getEpubZyesnextFile(int serialDir, int fileIndex) {
		StringBuilder sb = new StringBuilder();
		sb.append(PATH.getSerializedEpubBookDir(serialDir));
		sb.append(".zyesnext");
		sb.append(File.separator);
		sb.append(fileIndex);
		sb.append(".zyesnext");
		return sb.toString();
	}

	/**
	 * The DRM file of one chapter (or comic episode) once it is verified: a file inside the book's
	 * zyesnext directory.
	 */
	public static final String getDecryptedPath(int bookId, int chapIndex) {
		return getZyesnextPartFile(bookId, chapIndex);
	}
}
