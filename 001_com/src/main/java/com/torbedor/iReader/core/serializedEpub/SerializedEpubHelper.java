/*
 * Static helpers for serialized EPUB books. They unpack a downloaded package into the book's
 * directory, check which local pieces exist, open a book by posting a message, and cancel or look
 * up chapter-pack download tasks by key. saveDownloadedBook and insertBookItem replace an older
 * record (a trial EPUB, or a related book of type 9 or 10) with a type 24 record for the
 * serialized file. updateBookshelf then swaps the matching entry in the shelf cache.
 * tryOpenLocalBook prefers an existing complete EPUB over the serialized copy. The keys from
 * getChapPackTaskKey1 to 5 are shared by the cancel and lookup methods, so their format must stay
 * the same across them.
 */
package com.torbedor.iReader.core.serializedEpub;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.bookshelf.ui.BookShelfCache;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serializedEpub.bean.DownloadInfo;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;

import app.readorder.OrderDispatcher;
import app.readorder.ReadOrderManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class SerializedEpubHelper
{
	/**
	 * Throws so that the class can never be instantiated, not even by reflection.
	 */
	private SerializedEpubHelper() {
		throw new AssertionError();
	}
	public static final String TAG = "SERIALIZEDEPUB";
	/**
	 * 解压缩sepub，目录文件和书籍文件存到对应路径，完成后删除压缩包
	 */
	public static boolean unzipBook(int bookId, String srcZipFile, String dstFile) {
        // A null archive returns before the try block, so its finally never runs and nothing is
        // deleted.
        if (srcZipFile == null) return false;
        try {
        	String bookDirPath = PATH.getSerializedEpubBookDir(bookId);
        	File dir = new File(bookDirPath);
			if (!dir.exists())
				dir.mkdirs();
        	
			ZipFile zipFile = new ZipFile(srcZipFile);
            Enumeration e = zipFile.entries();
            ZipEntry zipEntry;
            String zipEntryName, outFilePath;
            InputStream in;
            FileOutputStream out;
            // Each entry goes to one of three places: a name ending in .catalog to the chapter
            // list path, one ending in .zyepub to dstFile, and anything else under the book
            // directory, joined by plain concatenation.
            while (e.hasMoreElements()) {
                zipEntry = (ZipEntry) e.nextElement();
                zipEntryName = zipEntry.getName();
                in = zipFile.getInputStream(zipEntry);
                if (zipEntry.isDirectory()) {
                	dir = new File(bookDirPath + zipEntryName);
                	// Entries whose canonical path falls outside the book directory are skipped
                	// and their stream is closed.
                	if (!isWithinDir(bookDirPath, dir)) {
                		in.close();
                		continue;
                	}
    				dir.setReadable(true);
    				dir.setWritable(true);
                    if (!dir.exists())
                        dir.mkdir();
                } else {
                    if (zipEntryName.endsWith(".catalog"))
                    	outFilePath = PATH.getChapListPathName_New(bookId);
                    else if (zipEntryName.endsWith(".zyepub"))
                    	outFilePath = dstFile;
                    else {
                    	outFilePath = bookDirPath + zipEntryName;
                    	if (!isWithinDir(bookDirPath, new File(outFilePath))) {
                    		in.close();
                    		continue;
                    	}
                    }
                    File file = new File(outFilePath);
                    // A file that already exists is left untouched, so running the unpack again
                    // does not overwrite earlier output.
                    if (!file.exists()) {
                        file.createNewFile();
                        file.setReadable(true);
        				file.setWritable(true);
                        
                        byte[] buf = new byte[1024 * 1024];
                        out = new FileOutputStream(file);
                        int len;
						// Copies through a 1 MiB buffer until read returns 0 or -1.
						while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
						in.close();
						out.close();
                    }
                }
            }
        } catch (Exception e) {
			// Any exception is reported through CrashHandler and the log, and false is returned.
			if (e != null) {
				CrashHandler.throwCustomCrash(e);
				LOG.e(e);
			}
        	return false;
        }
        finally {
			// The archive is deleted after both success and failure, including a thrown exception.
			FILE.delete(srcZipFile);
        }
        
        return true;
    }

	/**
	 * Compares canonical paths, so '..' segments are resolved first. The separator is added before
	 * the prefix test: with base /data/book, /data/book/a passes but /data/bookx fails.
	 */
	private static boolean isWithinDir(String baseDir, File target) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String path = target.getCanonicalPath();
		return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
	
	public static void openBook(String bookName, int chapterPosition, boolean doNetPay) {
		// Opens with book id 0 and marks the open as not coming from the shelf.
		openBookAtChapter(bookName, 0, chapterPosition, doNetPay, false);
	}
	
	public static void openBookAtChapter(String bookName, int bookID, int chapterPosition, boolean doNetPay, boolean startFormBookShelf)
	{
		if (!APP.canBookOpen(bookName))
			return;

		APP.setCurrBook(bookName, 3);
		Message msg = new Message();
		msg.what = 110;
		Bundle bundleData = new Bundle();
		bundleData.putString("BookPathName", bookName);
		// chapterPosition is 1-based: 3 becomes ChapID 2, while 0, 1 or a negative value all
		// become 0.
		bundleData.putInt("ChapID", (chapterPosition > 0) ? chapterPosition - 1 : 0);
		bundleData.putInt("BookId", bookID);
		bundleData.putBoolean("FromWeb", true);
		bundleData.putBoolean("OnlineRead", doNetPay);
		bundleData.putBoolean("startShelef", startFormBookShelf);
		msg.setData(bundleData);
		APP.sendMessage(msg);
	}
	
	public static void deleteChapPackTasks(int bookID) {
		// Cancels each of the five chapter-pack keys once, in a different order from the one
		// hasChapPackTasks checks them in.
		String id = "" + bookID;
		String mbZipKey = getChapPackTaskKey1(id);
		ReadOrderManager.getInstance().cancelTask(mbZipKey);
		String zipListkey = getChapPackTaskKey4(id);
		ReadOrderManager.getInstance().cancelTask(zipListkey);
		
		String detailListKey = getChapPackTaskKey2(id);
		ReadOrderManager.getInstance().cancelTask(detailListKey);
		String catalogKey = getChapPackTaskKey3(id);
		ReadOrderManager.getInstance().cancelTask(catalogKey);
		String offlineKey = getChapPackTaskKey5(id);
		ReadOrderManager.getInstance().cancelTask(offlineKey);
	}
		
	/**
	 * Deletes a serialized book's downloaded parts: its chapter-pack tasks stop, and its resource
	 * directory and chapter list go. The book file and its shelf record stay with the caller.
	 */
	public static void deleteBook(int bookID) {
		deleteChapPackTasks(bookID);
		FILE.deleteDirectorySafe(new File(PATH.getSerializedEpubBookResDir(bookID)));
		FILE.deleteFileSafe(PATH.getChapListPathName_New(bookID));
	}

	public static void cancelChapPackTasks(int bookID) {
		// Cancels by book id through ReadOrderManager rather than key by key.
		ReadOrderManager.getInstance().cancelBackgroundTasksByType(bookID);
	}

	public static boolean hasChapPackTasks(int bookID) {
		// Returns true on the first registered key, checking key 5 first, and false only when none
		// of the five is registered.
		String id = "" + bookID;
        String offlineKey = getChapPackTaskKey5(id);
        if(ReadOrderManager.getInstance().hasTask(offlineKey)){
            return true;
        }
		String mbZipKey = getChapPackTaskKey1(id);
		if(ReadOrderManager.getInstance().hasTask(mbZipKey)){
			return true;
		}
		String zipListkey = getChapPackTaskKey4(id);
		if(ReadOrderManager.getInstance().hasTask(zipListkey)){
			return true;
		}
		
		String detailListKey = getChapPackTaskKey2(id);
		if(ReadOrderManager.getInstance().hasTask(detailListKey)){
			return true;
		}
		String catalogKey = getChapPackTaskKey3(id);
        return ReadOrderManager.getInstance().hasTask(catalogKey);
	}
	
	/**
	 * Builds ChapPackDownloadTask_<id>_1; for id 42 that is ChapPackDownloadTask_42_1. The other
	 * four builders differ only in the final digit.
	 */
	public static String getChapPackTaskKey1(String id) {
		StringBuilder builder = new StringBuilder("ChapPackDownloadTask");
		builder.append('_').append(id);
		builder.append("_1");
		return builder.toString();
	}
    public static String getChapPackTaskKey2(String id) {
        StringBuilder builder = new StringBuilder("ChapPackDownloadTask");
        builder.append('_').append(id);
        builder.append("_2");
        return builder.toString();
    }
    public static String getChapPackTaskKey3(String id) {
        StringBuilder builder = new StringBuilder("ChapPackDownloadTask");
        builder.append('_').append(id);
        builder.append("_3");
        return builder.toString();
    }
    public static String getChapPackTaskKey4(String id) {
        StringBuilder builder = new StringBuilder("ChapPackDownloadTask");
        builder.append('_').append(id);
        builder.append("_4");
        return builder.toString();
    }
    public static String getChapPackTaskKey5(String id) {
        StringBuilder builder = new StringBuilder("ChapPackDownloadTask");
        builder.append('_').append(id);
        builder.append("_5");
        return builder.toString();
    }
	
	/**
	 * 判断本地是否需要下载该书籍：资源、目录、书籍文件均不存在时才可下载
	 * @return  TRUE--可下载
	 * 			FALSE--不可下载
	 */
	public static boolean canDownloadBook(String bookName, int bookID)
	{
		// An empty name or a non-positive id rules out a download before any file is checked.
		if (StringUtil.isEmpty(bookName) || bookID <= 0)
			return false;
		// 资源文件都下载好
		if (isResDownloaded(bookID))
			return false;
		// 书籍目录已存在
		else if (isChapListExist(bookID))
			return false;
		// 书籍文件已存在
		else if (isBookFileExist(bookName, bookID))
			return false;
		else
			return true;
	}
	
	public static boolean isResDownloaded(int bookID)
	{
		// True only if the resource directory exists and holds at least one entry of any kind; an
		// empty directory counts as not downloaded.
		String filePath = PATH.getSerializedEpubBookResDir(bookID);
		File bookDir = new File(filePath);
		boolean isExist = FILE.isDirExist(filePath);
		if(isExist) {
			String[] children = bookDir.list();
			if (children != null && children.length > 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Whether a public resource file (res_<version>.zip) is in the book's resource directory.
	 */
	public static boolean hasPubRes(int bookID)
	{
		// list returns null for a missing directory, which gives false. Only the res_ prefix and
		// the .zip suffix are checked, not the text between them.
		String[] names = new File(PATH.getSerializedEpubBookResDir(bookID)).list();
		if (names != null) {
			for (String name : names) {
				if (name.startsWith("res_") && name.endsWith(".zip"))
					return true;
			}
		}
		return false;
	}

	public static boolean isChapListExist(int bookID)
	{
		String filePath = PATH.getChapListPathName_New(bookID);
		return FILE.isExist(filePath);
	}
	
	public static boolean isBookFileExist(String bookName, int bookID)
	{
		String realName = PATH.getRealSerializedepubBookName(bookName);
		// The book directory is followed directly by the real name from PATH; no separator is
		// inserted here.
		String filePath = PATH.getSerializedEpubBookDir(bookID) + realName;
		return FILE.isExist(filePath);
	}

	/**
	 * 下载完成将书籍加入数据库中
	 * @param newBookItem 若不为空，则插入newBookItem，否则按下载信息插入新记录
	 */
	public static boolean saveDownloadedBook(BookCatalog catalogInfo, DownloadInfo mDownloadInfo, BookItem newBookItem) {
        // Without download info the book cannot be located, so nothing is written.
        if (mDownloadInfo == null)
            return false;

		boolean isSave = false;
		int bookID = mDownloadInfo.bookId;
		int chapterID = mDownloadInfo.chapterId;
		String fileName = PATH.getRealSerializedepubBookName(mDownloadInfo.bookName);
		String filePath = PATH.getSerializedEpubBookDir(bookID) + fileName;
		// A record already at the serialized path returns false without changing anything.
		BookItem bookItem = DBAdapter.getInstance().queryBook(filePath);
		if (bookItem != null) {
			return false;
		}
		String epubName = fileName.replace(FILE.getExt(fileName), "epub");
		String epubPath = PATH.getBookDir() + epubName;
		// Looks up a same-id record for the plain EPUB path. If that record is not type 24 and
		// points to another file, that file is used for the checks below.
		bookItem = DBAdapter.getInstance().queryBook(epubPath, String.valueOf(bookID));
		if (bookItem != null && bookItem.mType != 24 && !TextUtils.equals(epubPath, bookItem.mFile))
			epubPath = bookItem.mFile;

		// 本地是zyepub Trail版
		if (FILE.isExist(epubPath) && bookItem != null && bookItem.mType == 5) {
			// Only a type 5 record whose file exists and whose property reports a trial is
			// replaced. Its id is kept so that the shelf entry under that id can be swapped.
			Book_Property property = LayoutCore.getFileBookProperty(epubPath);
			if (property != null && property.isZYEpubTrail()) {
				long id = bookItem.mID;
				BaseBook.deleteBook2(bookItem);
				if (newBookItem != null) {
					newBookItem.mID = DBAdapter.getInstance().insertBook(newBookItem);
					// An insert id of -1 passes null, so the old shelf entry is removed and
					// nothing replaces it.
					updateBookshelf(id, newBookItem.mID == -1L ? null : newBookItem);
					isSave = true;
				} else
					isSave = insertBookItem(catalogInfo, bookItem, filePath, bookID, chapterID);
			}
		}
		// 关联书籍为zycp类型时删除，并插入新记录
        int relBookId = 0;
		if(catalogInfo != null){
			relBookId = catalogInfo.relBookId;
		}
		if(catalogInfo == null || relBookId <= 0)
			return isSave;

		// With a related id, true comes only from an insert made in this block. A related record
		// that is not type 9 or 10, or one replaced after an earlier save, ends in false.
		BookItem relBookItem = DBAdapter.getInstance().queryBookID(relBookId);
		if (relBookItem != null && (relBookItem.mType == 9 || relBookItem.mType == 10)) {
			long id = relBookItem.mID;
			// The related record is deleted even when a trial record was already replaced above.
			BaseBook.deleteBook2(relBookItem);
			if (!isSave) {
				if (newBookItem != null) {
					newBookItem.mID = DBAdapter.getInstance().insertBook(newBookItem);
					updateBookshelf(id, newBookItem.mID == -1L ? null : newBookItem);
					return true;
				} else {
					return insertBookItem(catalogInfo, relBookItem, filePath, bookID, chapterID);
				}
			}
		}
		return false;
	}

	/**
	 * Builds a type 24 record for filePath with download status 0, total size 0 and the download
	 * URL for bookID. Resource fields come from catalogInfo, or default to zero and empty. Only a
	 * thrown exception gives false.
	 */
	private static boolean insertBookItem(BookCatalog catalogInfo, BookItem bookItem, String filePath, int bookID, int chapterID) {
		try {
			BookItem item = new BookItem();
			item.mFile = filePath;
			item.mName = FILE.getNameNoPostfix(filePath);
			item.mName = PATH.getBookNameNoQuotation(item.mName);
			item.mCoverPath = PATH.getCoverPathName(filePath);
			item.mBookID = bookID;
			item.mDownUrl = URL.appendURLParam(URL.URL_EPUB_HEADER_DOWNLOAD + bookID);
			item.mReadTime = System.currentTimeMillis();
			item.mType = 24;
			item.mDownStatus = 0;
			item.mDownTotalSize = 0;
			// chapterID is 1-based: 5 gives chapter 4, while 1, 0 or a negative value give 0.
			int chapter = (chapterID - 1 <= 0) ? 0 : chapterID - 1;
			item.mReadPosition = core.createPosition(chapter, 0, false);
			item.mResourceId = (catalogInfo != null) ? catalogInfo.catalogResInfo.resourceId : 0;
			item.mResourceName = (catalogInfo != null) ? catalogInfo.catalogResInfo.resourceName : "";
			item.mResourceType = (catalogInfo != null) ? catalogInfo.catalogResInfo.resourceType : 0;
			item.mResourceVersion = (catalogInfo != null) ? catalogInfo.catalogResInfo.resourceVersion : 0;
            item.mID = DBAdapter.getInstance().insertBook(item);
            // The shelf is updated only when an old record is being replaced, and under that
            // record's id.
            if(bookItem != null){
            	updateBookshelf(bookItem.mID, item.mID == -1L ? null : item);
            }
			return true;
		} catch (Throwable e) {
			if (e != null) {
				CrashHandler.throwCustomCrash(e);
				LOG.e(e);
			}
		}
		return false;
	}
	
	/**
	 * Acts only when the shelf cache holds bookID. It switches the cache to select mode and
	 * removes that entry, then, given a non-null item, adds a new entry built from the record. A
	 * null item leaves the entry removed.
	 */
	public static void updateBookshelf(long bookID, BookItem bookItem) {
		if (BookShelfCache.getInstance().containsBook(bookID)) {
			BookShelfCache.getInstance().selectMode = true;
			BookShelfCache.getInstance().removeBookById(bookID);
			if (bookItem != null) {
				BookItem2 item = new BookItem2();
				// Fields as DBAdapter.creatHolder fills them; the shelf cache is keyed by fileSize.
				item.fileSize = bookItem.mID;
				item.bookName = bookItem.mName;
				item.bookType = bookItem.mType;
				item.isSelected = !bookItem.mIsUserDefCover;
				item.localPath = bookItem.mCoverPath;
				item.uuid = bookItem.mFile;
				item.bookId = bookItem.mBookID;
				item.isHidden = (bookItem.mNewChapCount > 0) ? true : false;
				item.author = bookItem.mAuthor;
				item.summary = bookItem.mReadSumary;
				item.sortKey = bookItem.mReadPosition;
				item.thumbUrl = String.valueOf(bookItem.mReadPercent);
				BookShelfCache.getInstance().addBook(item);
			}
		}
	}
	/**
	 * 查找本地是否有下载完整的书籍，有则直接打开
	 */
	public static boolean tryOpenLocalBook(int formatType, int chapterID, String bookName, int bookID, boolean openInShelf)
	{
		// A missing activity, an empty name, a reader activity that is not ready, or a fee screen
		// of type 1 each stop the lookup with false.
		if ((APP.getCurrActivity() == null) || (StringUtil.isEmpty(bookName)))
			return false;
		
		if ((APP.getCurrActivity() instanceof Activity_BookBrowser_TXT) && !((Activity_BookBrowser_TXT) APP.getCurrActivity()).isReady)
			return false;

		if ((APP.getCurrActivity() instanceof ActivityFee) && (((ActivityFee) APP.getCurrActivity()).getFeeType() == 1))
			return false;

		// Derives the EPUB path the same way saveDownloadedBook does, and prefers the file of a
		// same-id record that is not type 24.
		String epubName = bookName.replace(FILE.getExt(bookName), "epub");
		String epubPath = PATH.getBookDir() + epubName;
		BookItem bookItem = null;
		bookItem = DBAdapter.getInstance().queryBook(epubPath, String.valueOf(bookID));
		if (bookItem != null && bookItem.mType != 24 && !TextUtils.equals(epubPath, bookItem.mFile))
			epubPath = bookItem.mFile;

		// A path without a dot gives false.
		if (epubPath.contains(".")) {
			// 本地已有走真正本地
			if (FILE.isExist(epubPath)) {
				// A null property or a trial file falls through to false at the end of this
				// branch.
				Book_Property property = LayoutCore.getFileBookProperty(epubPath);
				if (property != null && !property.isZYEpubTrail()) {
					// formatType 3 or -1 opens the book. For -1 with a positive chapterID, the
					// 1-based chapter is first stored as the read position, so 4 becomes chapter
					// 3.
					if (formatType == 3 || formatType == -1) {
						OrderDispatcher.getInstance().setEnabled(true);
						APP.sendEmptyMessage(607);
						if (bookItem != null && formatType == -1 && chapterID > 0) {
							bookItem.mReadPosition = core.createPosition(chapterID - 1, 0, false);
							DBAdapter.getInstance().updateBook(bookItem);
						}
						openBookAtChapter(epubPath, 0, chapterID, true, openInShelf);
						return true;
					} else {
						// Any other format type opens nothing and returns true only when a record
						// exists; type 4 also shows a tip.
						if (bookItem != null) {
							if (formatType == 4) {
								APP.hideProgressDialog();
								APP.showToast(APP.getString(R.string.bookshelf_exit_tip));
							}
							return true;
						} else {
							return false;
						}
					}
				}
				return false;
			}
			else if (bookItem != null && bookItem.mType != 24 && (bookItem.mDownStatus != 0 && bookItem.mDownStatus != 4)) {
				APP.hideProgressDialog();
				APP.showToast(APP.getString(R.string.book_download_complete_tip));
				DownloadManager.getInstance().toggleTaskStatus(epubPath);
				return true;
			}
			else
				return false;
		}
		else {
			return false;
		}
	}
	
	public static boolean hasZycpFiles(int bookID)
	{
		String filePath = PATH.getSerializedEpubBookDir(bookID);
		File bookDir = new File(filePath);
		boolean isExist = FILE.isDirExist(filePath);
		if(isExist) {
			// Matches any name ending in zycp, with or without a dot before it. A missing
			// directory or no match gives false.
			File[] zycpFiles = bookDir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					return filename.endsWith("zycp");
				}
			});
			if (zycpFiles != null && zycpFiles.length > 0) {
				return true;
			}
		}
		return false;
	}
}
