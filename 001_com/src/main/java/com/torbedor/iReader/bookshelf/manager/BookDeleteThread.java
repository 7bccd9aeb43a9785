/*
 * Deletes, on a background thread, every book held in a copy of the shelf cache's book map. All
 * the books are handled inside one database transaction, with the DBAdapter singleton locked. For
 * each book the code cancels its type-specific download or sync tasks, removes its files when the
 * flag allows, and removes its database row and shelf cache entry. The handler receives progress
 * messages throughout. After the loop, the ids, sources, names and types of the counted books go
 * into one analytics event and are used to purge idea tables. Some of the ids are also posted to
 * the server. Callers construct the thread, call startDelete, and may call cancel.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.TmpBookPrefs;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.bookshelf.ui.BookShelfCache;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.CartoonUtils;
import com.torbedor.iReader.cartoon.OpenModeManager;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.cartoon.download.PaintHeadCache;
import com.torbedor.iReader.dorsalor.ChapterAdvHelper;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.download.logic.DownloadTaskMigrator;
import com.torbedor.iReader.core.drm.DrmFilePath;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.core.ebk3.Ebk3ResourceManager;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubHelper;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.handwrite.NotePageBitmapUtils;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.VoicePlayer;

import app.talrerio.BookCacheCleaner;
import app.idea.cache.IdeaNumTable;
import app.idea.cache.ServerIdeaTable;
import app.readorder.ReadOrderManager;
import app.relation.db.RelationDao;
import ds.BookSyncManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each instance runs once: startDelete calls Thread.start, which throws
 * IllegalThreadStateException on a thread that has already been started.
 */
public class BookDeleteThread extends Thread {

	/**
	 * Gets message 201 before work starts, 204 after each book with a local path, and 202 at the
	 * end; it also runs the voice-player stop posted from the loop.
	 */
	private Handler handler;

	/**
	 * Checked only at the top of each loop iteration, so the book in progress is always finished
	 * first.
	 */
	private boolean cancelled = false;
	private boolean deleteFiles = false; // 是否同时删除本地书 true:删除本地书 false:不删除本地书

	public BookDeleteThread(Handler handler, boolean deleteFiles) {
		this.handler = handler;
		this.deleteFiles = deleteFiles;
	}

	public void startDelete() {
		// Resetting the flag here discards any cancel made before the thread starts.
		cancelled = false;
		this.start();
	}

	@Override
	public void run() {
		super.run();
		handler.sendEmptyMessage(201);

		// Iterating a copy lets removeBookById change the real shelf cache during the loop.
		ConcurrentHashMap<Long, BookItem2> deleteBooks = BookShelfCache.getInstance().copyBooks();

		int deleteCount = 0;
		StringBuffer bids = new StringBuffer(); // 删除的书id集合
		StringBuffer bsrcs = new StringBuffer(); // 删除的书src集合
		StringBuffer bnames = new StringBuffer(); // 删除的书name集合
		StringBuffer ctypes = new StringBuffer(); // 删除的书type集合
		StringBuffer cloudDeleteBids = new StringBuffer(); // 需要通知服务器的书籍id集合

		if (deleteBooks != null && deleteBooks.size() > 0) {
			// Setting the transaction successful is reached on a cancel break too, so deletions
			// made before a cancel are committed; only an exception escaping the loop leaves the
			// transaction uncommitted.
			synchronized (DBAdapter.getInstance()) {
				DBAdapter.getInstance().beginTransaction();
				try {
				for (Map.Entry<Long, BookItem2> entry : deleteBooks.entrySet()) {
					Long bookId = entry.getKey();
					BookItem2 bookItem2 = entry.getValue();
					if (cancelled) { // 取消删除之后直接退出
						break;
					}
					// Drops any progress message still queued, so at most one 204 per pass is
					// pending.
					handler.removeMessages(204);
					BookItem bookItem = DBAdapter.getInstance().queryBook(bookId);
					// With no book row, only the shelf item is removed; its class goes to
					// clearInvalidClass unless it is a folder type, and the book is neither
					// counted nor reported.
					if (bookItem == null) { 
						String className = DBAdapter.getInstance().queryShelfItemClassById(bookId);
						DBAdapter.getInstance().deleteShelfItemBookById(bookId);
						if (!DBAdapter.isFolderTypeBookShelf(className)) {
							LinkedList<String> classes = new LinkedList<String>();
							classes.add(className);
							DBAdapter.getInstance().clearInvalidClass(classes);
						}
						BookShelfCache.getInstance().removeBookById(bookId);
						continue;
					}
					
					// 收集bookid,booksrc,bookname,booktype信息,用于统计上报
					bids.append(bookItem.mBookID + ",");
					bsrcs.append(bookItem.mBookSrc + ",");
					bnames.append(bookItem.mName + ",");
					// Type 26 is reported as 2, every other type as 1.
					ctypes.append(bookItem.mType == 26 ? "2," : "1,");
					++deleteCount;
					FileDownloadManager.getInstance().removeRecommedData(bookItem2);
					String bookFile = bookItem.mFile;

					// 删除漫画时，文件夹也进行删除
					if (CartoonUtils.isDownloadedState(bookItem2.bookType)) {
						// 停止下载当前漫画任务
						CartoonDownloadManager.getInstance().cancelTask(String.valueOf(bookItem2.bookId));
						// 漫画文件夹的路径，直接删除
						String dir = PATH.getCartoonDir(String.valueOf(bookItem2.bookId));
						// 删除漫画相关文件
						if (deleteFiles) {
							FILE.deleteDirectorySafe(new File(dir));
							ArrayList<String> cacheFiles = CartoonHelper.getCartoonCacheFiles(bookItem2.bookId);
							// A null list is treated as empty.
							int size = (cacheFiles == null) ? 0 : cacheFiles.size();
							for (int i = 0; i < size; i++) {
								FILE.deleteFileSafe(cacheFiles.get(i));
							}
							ArrayList<String> drmFiles = CartoonHelper.getDrmFiles(bookItem2.bookId);
							size = (drmFiles == null) ? 0 : drmFiles.size();
							for (int i = 0; i < size; i++) {
								FILE.deleteFileSafe(drmFiles.get(i));
							}
							FILE.deleteDirectorySafe(new File(DrmFilePath.getZyesnextDir(bookItem2.bookId)));
						}
						// 清除漫画集header页存储
						PaintHeadCache.getInstance().clear(String.valueOf(bookItem2.bookId));
						// Cartoon ids are queued for the server unless mBookOverStatus is 1.
						if (bookItem.mBookOverStatus != 1) {
							cloudDeleteBids.append(bookItem.mBookID + ",");
						}
					} else if (bookItem.mType == 26 || bookItem.mType == 27) {
						// 有声书
						DownloadTaskMigrator.getInstance().getFileManager(bookItem.mType).deleteAlbum(String.valueOf(bookItem.mBookID));
						final ChapterBean chapterBean =  VoicePlayer.getInstance().getCurrentChapter();
						// The stop is posted only when the playing chapter has this book's id and
						// type, and it runs on the handler's thread.
						if(chapterBean!=null&&bookItem.mBookID==chapterBean.mBookId&&chapterBean.mType == bookItem.mType){
							handler.post(new Runnable() {
								@Override
								public void run() {
									VoicePlayer.getInstance().stop();
								}
							});
						}
					} else if (bookItem.mType == 24) {
						BaseBook.parseSerializedEpubId(bookItem);
						cloudDeleteBids.append(bookItem.mBookID + ",");
					} else if (bookItem.mType == 29) {
						// 取消任务
						BookSyncManager.getInstance().cancelTask(bookFile);
						// The sync task is removed only when mDownStatus is non-zero.
						if (bookItem.mDownStatus != 0) {
							BookSyncManager.getInstance().removeTask(bookItem.mFile);
						}
						// 删除所有与笔记相关的文件
						if (deleteFiles) {
							NotePageBitmapUtils.deleteNotebookFiles(bookFile, true);
						}
					}
					// Runs for every type, after the type-specific branch.
					DownloadManager.getInstance().cancelTask(bookFile);
					/** 网络与服务器直通车特殊处理，否则本地无书路径，无法执行删除 */
					if (!bookFile.equals("Net_Book_Path")) {
						// This chapter-list cache file is removed even when deleteFiles is false.
						FILE.deleteFileSafe(PATH.getBookCachePathName(bookFile) + ".cache"); // 对应书籍章节目录缓存
						
						if (bookItem.mDownStatus != 0) {
							DownloadManager.getInstance().removeTask(bookItem.mFile);
						}
						
						if (deleteFiles && bookItem != null) {
							FILE.deleteFileSafe(PATH.getChapListPathName_New(bookItem.mBookID));
							FILE.deleteFileSafe(bookItem.mCoverPath);
							// Looks up the cover bitmap at folder dimensions and recycles it if it
							// is not already recycled.
							Bitmap delBmp = VolleyLoader.getInstance().getCachedBitmap(bookItem.mCoverPath, BookImageView.folderWidth, BookImageView.folderHeight);
							if (!BitmapUtil2.isRecycled(delBmp)) {
								delBmp.recycle();
							}
							// Type 24 removes its cache entry and chapter-pack directory instead
							// of the single book file.
							if (bookItem.mType == 24) {
								// 连载epub
								// 删除缓存数据库表项
								ReadOrderManager.getInstance().getEpubCacheHelper().delete(bookItem.mFile);
								// 取消导包任务
								SerializedEpubHelper.cancelChapPackTasks(bookItem.mBookID);
								// 删除导包目录文件
								String chapDir = PATH.getSerializedEpubBookDir(bookItem.mBookID);
								FILE.deleteDirectorySafe(new File(chapDir));
							} else {
								FILE.deleteFileSafe(bookFile); // 书籍文件
								FILE.deleteFileSafe(DOWNLOAD_INFO.createTmpPathName(bookFile));
								FILE.deleteFileSafe(DrmFilePath.getZyesnFile(bookItem.mBookID));
								FILE.deleteFileSafe(DrmFilePath.getZyesnextFile(bookItem.mBookID));
								clearChapterCache(bookItem.mBookID); // 删除章节缓存
							}
						}
						// A failure here is only logged; the loop goes on and the transaction can
						// still be committed.
						try {
							DBAdapter.getInstance().deleteBook(bookItem.mID);
						} catch (Throwable e) {
							if (e != null) {
								LOG.e(e);
							}
						}
						BookShelfCache.getInstance().removeBookById(bookId);
						// Deleted only when the path exists and is a directory.
						File bookRecomend = new File(PATH.getBookRecomendPath(bookItem.mFile));
						if (bookRecomend.exists() && bookRecomend.isDirectory()) {
							FILE.deleteDirectorySafe(bookRecomend);
						}
						ChapterAdvHelper.deleteAdvDir(String.valueOf(bookItem.mBookID));
						BookCacheCleaner.deleteBookVotes(String.valueOf(bookItem.mBookID));
						if (deleteFiles) {
							OpenModeManager.getInstance().deleteOpenType2(String.valueOf(bookItem.mBookID));
						}
						TmpBookPrefs.getInstance().remove(String.valueOf(bookItem.mBookID));
						Ebk3ResourceManager.getInstance().removeTask(bookFile);
						handler.sendEmptyMessage(204);
					}
				}
				DBAdapter.getInstance().setTransactionSuccessful();
				} finally {
					DBAdapter.getInstance().endTransaction();
				}
			}
			
			// Each counted book appended one comma-terminated entry to all four buffers, so each
			// has a trailing comma to trim, e.g. "12,34," becomes "12,34".
			if (bids.length() > 0) {
				bids.deleteCharAt(bids.lastIndexOf(","));
				bsrcs.deleteCharAt(bsrcs.lastIndexOf(","));
				bnames.deleteCharAt(bnames.lastIndexOf(","));
				ctypes.deleteCharAt(ctypes.lastIndexOf(","));
				
				ArrayMap<String, String> map = new ArrayMap<>();
				// num equals the number of ids in bid, and the lists are position-aligned.
				map.put("num", String.valueOf(deleteCount));
				map.put("bid", bids.toString());
				map.put("src", bsrcs.toString());
				map.put("bookname", bnames.toString());
				map.put("ct", ctypes.toString());
				map.put("ti", String.valueOf(System.currentTimeMillis()));
				map.put("uid", Account.getInstance().getUserName());
				BEvent.event("ps05", map);
				// The three tables take the same comma-joined id string.
				ServerIdeaTable.getInstance().deleteByBookIds(bids.toString());//删除标准想法表
				IdeaNumTable.getInstance().deleteByBookIds(bids.toString());//删除想法计数表
				RelationDao.getInstance().deleteByBookIds(bids.toString());//删除关联想法表
			}
			
			// Holds cartoon ids (unless over status is 1) and every type 24 id.
			if (cloudDeleteBids.length() > 0) {
				cloudDeleteBids.deleteCharAt(cloudDeleteBids.lastIndexOf(","));
				reportDeletedBooks(cloudDeleteBids);
			}
		}

		// Clears only the local copy; the shelf cache lost its entries through removeBookById.
		deleteBooks.clear();
		// Sent even when the snapshot was empty, so the handler always gets a 201 and 202 pair.
		handler.sendEmptyMessage(202);
	}

	/**
	 * 向服务器提交书籍的更新通知设置
	 * 
	 * @param bookIds
	 *            逗号分隔的书籍id
	 */
	private void reportDeletedBooks(StringBuffer bookIds) {
		// A null buffer sends nothing.
		if (bookIds == null) {
			return;
		}
		String url = URL.URL_CHANGE_UPDATE_NOTIFY;
		// No result from the post is used by this class.
		PluginRely.IPluginHttpListener pluginHttpListener = new PluginRely.IPluginHttpListener() {
			@Override
			public <T> void onHttpEvent(int httpEventType, Object eventData, Object... objects) {			
				String.valueOf(eventData);
			}
		};
		ArrayMap<String, String> params = new ArrayMap<String, String>();
		params.put("bookId", bookIds.toString());
		// Every id in the comma list is sent with set=0.
		params.put("set", "0");
		try {
			// If URL encoding of the parameters fails, the stack trace is printed and nothing is
			// posted.
			url = PluginRely.appendURLParam(url);
			PluginRely.postUrlString(false, url, pluginHttpListener, null, Util.getUrledParamStr(params));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除对应书籍的章节缓存
	 * 
	 * @param bookID
	 */
	private void clearChapterCache(long bookID){
		// Removes the chapter cache kept under this numeric book id.
		FILE.clearChapCache(bookID);
	}
	
	public void cancel() {
		// Takes effect at the next loop iteration; books already processed stay deleted.
		cancelled = true;
	}
}
