package com.torbedor.iReader.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.Entrance.WeixinSchemeHandler;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class DBAdapter extends DBBase {

	private static DBAdapter instance;
	private static int cachedColumnIndexE = -1;
	private static int bookIdColumn = -1;
	private static int cachedBookListIndex = -1;

	public static class StringPair {
		public String first;
		public String second;

		public StringPair(String first, String second) {
			this.first = first;
			this.second = second;
			if (Boolean.FALSE) {
				System.out.println(Predicate.class);
			}
		}
	}

	public int updateBookMark(BookMark pm) {
		ContentValues v = new ContentValues();

		v.put("markbookid", pm.mBookID);
		v.put("marksummary", pm.mSummary);
		v.put("markposition", pm.mPositon);
		v.put("markpercent", pm.mPercent);
		v.put("markstyle", pm.mStyle);
		v.put("marktime", pm.mDate);

		// Matches on mID and returns the number of rows changed.
		int rt = update("marklist", v, "id=" + pm.mID, null);
		return rt;
	}

	public boolean deleteBookMark(long id) {
		return delete("marklist", "id=" + id, null) > 0;
	}

	public boolean deleteBookMarks(ArrayList<BookMark> bms) {
		// Builds "1,2,3" from the mark ids; the trailing comma is removed below. With an empty
		// list the clause becomes "id in ()".
		StringBuilder ids = new StringBuilder();
		for (BookMark markItem : bms) {
			ids.append(markItem.mID).append(",");
		}
		if (ids.length() > 0) {
			ids.deleteCharAt(ids.length() - 1);
		}
		return delete("marklist", "id in (" + ids.toString() + ")", null) > 0;
	}

	public boolean deleteBookMarkByBookId(long bookid) {
		return delete("marklist", "markbookid=" + bookid, null) > 0;
	}

	public boolean deleteBookMarkAll() {
		return delete("marklist", null, null) > 0;
	}

	public boolean deleteBookMark(long bookId, String position) {
		// The position is bound as an argument rather than concatenated, so any text in it is
		// matched literally.
		return delete("marklist", "markbookid=" + bookId + " and markposition = ?", new String[] { position }) > 0;
	}

	public Cursor queryBookMarks(long bookId) {
		return query("marklist", null, "markbookid=" + bookId, null, null, null, null);
	}

	/**
	 * Marks come back newest first by marktime. An exception is logged, and the marks read so far
	 * are returned.
	 */
	public ArrayList<BookMark> queryBookMarksA(long bookId) {
		ArrayList<BookMark> result = new ArrayList<BookMark>();
		Cursor c = query("marklist", null, "markbookid=" + bookId, null, null, null, "marktime DESC");
		try {
			while (c.moveToNext()) {
				BookMark item = new BookMark();
				item.mID = c.getLong(c.getColumnIndex("id"));
				item.mBookID = c.getLong(c.getColumnIndex("markbookid"));
				item.mPositon = c.getString(c.getColumnIndex("markposition"));
				item.mPercent = c.getFloat(c.getColumnIndex("markpercent"));
				item.mSummary = c.getString(c.getColumnIndex("marksummary"));
				item.mStyle = c.getInt(c.getColumnIndex("markstyle"));
				item.mDate = c.getLong(c.getColumnIndex("marktime"));
				result.add(item);
			}
			if (c != null)
				c.close();
		} catch (Exception e) {
			LOG.E("log", e.getMessage());
		}
		return result;
	}

	/**
	 * Returns null when no mark has this id.
	 */
	public BookMark queryBookMarksByKeyId(long id) {
		Cursor c = query("marklist", null, "id=" + id, null, null, null, null);
		BookMark item = null;
		if (c.moveToFirst()) {
			item = new BookMark();
			item.mID = c.getInt(c.getColumnIndex("id"));
			item.mBookID = c.getLong(c.getColumnIndex("markbookid"));
			item.mPositon = c.getString(c.getColumnIndex("markposition"));
			item.mPercent = c.getFloat(c.getColumnIndex("markpercent"));
			item.mSummary = c.getString(c.getColumnIndex("marksummary"));
			item.mStyle = c.getInt(c.getColumnIndex("markstyle"));
			item.mDate = c.getLong(c.getColumnIndex("marktime"));
		}
		if (c != null)
			c.close();
		return item;
	}

	/**
	 * Returns the new row id, or -1 for a null book, an empty file path or a failed insert.
	 */
	public synchronized long insertBook(BookItem book) {
		if (book == null || TextUtils.isEmpty(book.mFile)) {
			return -1;
		}
		// 《 and 》 are stripped from titles before storage; updateBook does the same.
		if (null != book.mName) {
			book.mName = book.mName.replace("《", "");
			book.mName = book.mName.replace("》", "");
		}
		long ret = -1;
		String wodownLoadKey = "sp_key_bk_wd_origin_" + book.mBookID;
		// One-shot flag: it is removed once consumed, so only the first insert of this book id
		// sets mBookSrc to 5.
		if (TmpBookPrefs.getInstance().getBoolean(wodownLoadKey, false)) {
			book.mBookSrc = 5;
			TmpBookPrefs.getInstance().remove(wodownLoadKey);
		}

		ret = insert("booklist", null, toContentValues(book));
		if (ret != -1) {
			if (book.mResourceType == 1) {
				// For resource type 1, the resource id is also mapped to the book id in SPHelper.
				insertMagazine(ret, book.mResourceId, book.mResourceVersion, book.mResourceType, book.mResourceName);
				SPHelper.getInstance().setInt(String.valueOf(book.mResourceId), book.mBookID);
			}
			int topShelfitemOrder = queryFirstOrder();
			// A first order of 100000000 is replaced by 1000000, so the new item gets 999999.
			// Otherwise it gets one less than the current first order, which puts it above every
			// other item.
			topShelfitemOrder = (topShelfitemOrder == 100000000) ? 1000000 : topShelfitemOrder;
			insertShelfItem(ret, 1, topShelfitemOrder - 1, -1, "书架"); // 插入最上层
			if (FileItem.isOffice(book.mType)) {
				String str = "doc";
				// Office types outside 14..22 are reported as lowercase "doc".
				switch (book.mType) {
				case 14:
					str = "DOC";
					break;
				case 15:
					str = "DOCX";
					break;
				case 16:
					str = "WPS";
					break;
				case 17:
					str = "XLS";
					break;
				case 18:
					str = "XLSX";
					break;
				case 19:
					str = "ET";
					break;
				case 20:
					str = "PPT";
					break;
				case 21:
					str = "PPTX";
					break;
				case 22:
					str = "DPS";
					break;
				default:
					break;
				}
				BEvent.event("import_file", str);
			}
		}
		if (book.mBookID > 0 && !hasBookIdExist(book.mBookID)) {
			if (Account.getInstance().hasSession()) {
				APP.getBooksExtraInfo("" + book.mBookID);
			}

		}

		// Runs even when the insert failed; removeDuplicateBooks returns at once for ret of -1.
		removeDuplicateBooks(ret, book.mBookID);

		// Runs whether or not the insert succeeded.
		WeixinSchemeHandler.reportShareJoin(book.mBookID, book.mName);

		return ret;
	}

	/**
	 * 移除重复文件
	 * 
	 * @param curId
	 *            当前book的id
	 * @param curBookId
	 *            当前book的id
	 */
	private void removeDuplicateBooks(long curId, int curBookId) {
		// A failed insert (-1) or a book without a positive id has no duplicates to match.
		if (curId <= 0 || curBookId <= 0) {
			return;
		}

		HashMap<Long, String> deleteIdPath = new HashMap<Long, String>();

		Cursor c = query("booklist", new String[] { "id", "bookid", "class", "path" }, "bookid= " + curBookId, null, null, null, null);
		while (c.moveToNext()) {
			long idTmp = c.getInt(c.getColumnIndex("id"));
			String pathTmp = c.getString(c.getColumnIndex("path"));
			deleteIdPath.put(idTmp, pathTmp);
		}
		if (c != null) {
			c.close();
		}
		// The row just written must survive; only the other rows sharing the book id are
		// candidates.
		deleteIdPath.remove(curId);

		for (String pathTmp : deleteIdPath.values()) {
			// Files under the reserved directory are never deleted here.
			if (!pathTmp.startsWith(StorageUtil.getReservedDir())) {
				deleteBook(pathTmp);
			}
		}
	}

	/**
	 * 
	 * @param bookIdUpload
	 *            用于更新的那本书的id
	 */
	public synchronized long insertUpdateBook(BookItem oneBook, int bookIdUpload) {
		if (oneBook == null || TextUtils.isEmpty(oneBook.mFile)) {
			return -1;
		}

		// Mapping 0 to -1 keeps the "bookid =" clause below from matching every row whose bookid
		// is 0.
		if (bookIdUpload == 0) {
			bookIdUpload = -1;
		}

		String strClassDown = "";
		String strClassUp = "";

		// Map<长整形，路径>
		HashMap<Long, String> deleteIdPathMap = new HashMap<Long, String>();
		long idUp = -1;
		long idDown = -1;

		// Collects rows that share either book id or the same file path. Every row except the one
		// kept is deleted below, so a row matched only by path is removed too.
		Cursor c = query("booklist", new String[] { "id", "bookid", "class", "path" }, "bookid= " + oneBook.mBookID + " or bookid =" + bookIdUpload + " or path=" + DatabaseUtils.sqlEscapeString(oneBook.mFile), null, null, null, null);

		while (c.moveToNext()) {
			long idTmp = c.getInt(c.getColumnIndex("id"));
			int bookidTmp = c.getInt(c.getColumnIndex("bookid"));
			String strClassTmp = c.getString(c.getColumnIndex("class"));
			String pathTmp = c.getString(c.getColumnIndex("path"));

			if (bookidTmp == oneBook.mBookID) {
				idDown = idTmp;
				strClassDown = strClassTmp;
			} else if (bookidTmp == bookIdUpload) {
				idUp = idTmp;
				strClassUp = strClassTmp;
			}
			deleteIdPathMap.put(idTmp, pathTmp);
		}
		if (c != null) {
			c.close();
		}
		// 保留的那一条记录的id
		long targetId;
		// Both ids found on different rows: the upload row is dropped, and the download row is
		// kept along with its folder class. With only the upload row, it is kept instead.
		// Otherwise targetId is idDown, which is -1 when neither matched, so the book is inserted
		// fresh.
		if (idUp != -1 && idDown != -1 && idUp != idDown) {
			deleteBook(idUp);
			oneBook.mClass = strClassDown;
			targetId = idDown;
		} else if (idUp != -1 && idDown == -1) {
			oneBook.mClass = strClassUp;
			targetId = idUp;
		} else {
			if (idUp == -1 && idDown != -1) {
				oneBook.mClass = strClassDown;
			}
			targetId = idDown;
		}
		deleteIdPathMap.remove(targetId);

		for (String pathTmp : deleteIdPathMap.values()) {
			deleteBook(pathTmp);
		}

		long ret = -1;
		// insertBook is also synchronized on this adapter, so calling it here re-enters the same
		// lock.
		if (targetId <= 0) {
			ret = insertBook(oneBook);
		} else {
			BookItem bookTmp = queryBook(targetId);
			oneBook.mID = targetId;
			// An existing readable cover on the kept row wins over the incoming cover path.
			if (bookTmp != null && !TextUtils.isEmpty(bookTmp.mCoverPath) && new File(bookTmp.mCoverPath).canRead()) {
				oneBook.mCoverPath = bookTmp.mCoverPath;
			}
			updateBook(oneBook);
			ret = targetId;
		}

		return ret;

	}

	private ContentValues toContentValues(BookItem book) {
		ContentValues v = new ContentValues();
		v.put("name", book.mName);
		v.put("path", book.mFile);
		v.put("type", book.mType);
		v.put("coverpath", book.mCoverPath);
		v.put("coverusedef", book.mIsUserDefCover);
		v.put("charset", book.mCharset);
		v.put("pinyin", book.getPinYin());
		v.put("readposition", book.mReadPosition);
		v.put("readpercent", book.mReadPercent);
		v.put("readlasttime", book.mReadTime);
		v.put("readtotaltime", book.mReadPosition);
		v.put("readsummary", book.mReadSumary);
		v.put("readzoom", book.mReadZoom);
		v.put("readoffsetx", book.mReadOffsetX);
		v.put("readoffsety", book.mReadOffsetY);
		v.put("author", book.mAuthor);
		v.put("bookid", book.mBookID);
		v.put("isbn", book.mISBN);
		v.put("pubisher", book.mPublisher);
		v.put("publishdate", book.mDRMToken);
		v.put("class", book.mClass);
		v.put("tags", book.mTags);
		v.put("downstatus", book.mDownStatus);
		v.put("downtotalsize", book.mDownTotalSize);
		v.put("downurl", book.mDownUrl);
		v.put("shelfcandel", book.mIsDeleteable);
		v.put("shelfweight", book.mShelfOrderWeight);
		v.put("shelfhide", book.mShelfHide);
		v.put("newchapcount", book.mNewChapCount);
		v.put("autoorder", book.mAutoOrder);
		v.put("bookstatus", book.mBookOverStatus);
		v.put("ext_txt3", book.getPinYinALL());
		v.put("ext_txt2", book.mPicUrl);
		v.put("ext_int1", book.mBookSrc);
		return v;
	}

	public long localInsertBook(BookItem book, int where) {
		if (book == null || TextUtils.isEmpty(book.mFile)) {
			return -1;
		}
		// mClass must be non-null here. Folder names are cut to 10 characters, so "abcdefghijkl"
		// is stored as "abcdefghij".
		if (book.mClass.length() > 10) {
			book.mClass = book.mClass.substring(0, 10);
		}
		if (null != book.mName) {
			book.mName = book.mName.replace("《", "");
			book.mName = book.mName.replace("》", "");
		}
		long ret = -1;
		ContentValues v = new ContentValues();
		v.put("name", book.mName);
		v.put("path", book.mFile);
		v.put("type", book.mType);
		v.put("coverpath", book.mCoverPath);
		v.put("coverusedef", book.mIsUserDefCover);
		v.put("charset", book.mCharset);
		v.put("pinyin", book.getPinYin());
		v.put("readposition", book.mReadPosition);
		v.put("readpercent", book.mReadPercent);
		v.put("readlasttime", book.mReadTime);
		v.put("readtotaltime", book.mReadPosition);
		v.put("readsummary", book.mReadSumary);
		v.put("readzoom", book.mReadZoom);
		v.put("readoffsetx", book.mReadOffsetX);
		v.put("readoffsety", book.mReadOffsetY);
		v.put("author", book.mAuthor);
		v.put("bookid", book.mBookID);
		v.put("isbn", book.mISBN);
		v.put("pubisher", book.mPublisher);
		v.put("publishdate", book.mDRMToken);
		v.put("class", book.mClass);
		v.put("tags", book.mTags);
		v.put("downstatus", book.mDownStatus);
		v.put("downtotalsize", book.mDownTotalSize);
		v.put("downurl", book.mDownUrl);
		v.put("shelfcandel", book.mIsDeleteable);
		v.put("shelfweight", book.mShelfOrderWeight);
		v.put("shelfhide", book.mShelfHide);
		v.put("newchapcount", book.mNewChapCount);
		v.put("autoorder", book.mAutoOrder);
		v.put("bookstatus", book.mBookOverStatus);
		v.put("ext_txt3", book.getPinYinALL());
		v.put("ext_int1", book.mBookSrc);

		ret = insert("booklist", null, v);
		if (ret != -1) {
			if (book.mResourceType == 1) {
				insertMagazine(ret, book.mResourceId, book.mResourceVersion, book.mResourceType, book.mResourceName);
			}
			// The book goes above the first item in an existing folder. Otherwise a new folder is
			// created above the top shelf item, and the book gets in-folder order 1000000.
			if (queryIfExisClassNameFolder(book.mClass)) {
				int bookShelfOrderInFolder = queryFirstInFolderOrder(book.mClass);
				insertShelfItem(ret, where, -1, bookShelfOrderInFolder - 1, book.mClass); // 插入最上层
			} else {
				int topShelfItemOrder = queryFirstOrder();
				topShelfItemOrder = topShelfItemOrder - 1; // 插入最上层
				insertShelfItemFolder(book.mClass, topShelfItemOrder);
				insertShelfItem(ret, where, -1, 1000000, book.mClass);
			}
		}
		return ret;
	}

	/**
	 * The caller picks the shelf order, unlike insertBook, which always puts the book on top.
	 */
	public long insertBookFirst(BookItem book, int topShelfitemOrder, int bookWhere) {
		if (book == null || TextUtils.isEmpty(book.mFile)) {
			return -1;
		}
		if (null != book.mName) {
			book.mName = book.mName.replace("《", "");
			book.mName = book.mName.replace("》", "");
		}
		long ret = -1;
		ContentValues v = new ContentValues();
		v.put("name", book.mName);
		v.put("path", book.mFile);
		v.put("type", book.mType);
		v.put("coverpath", book.mCoverPath);
		v.put("coverusedef", book.mIsUserDefCover);
		v.put("charset", book.mCharset);
		v.put("pinyin", book.getPinYin());
		v.put("readposition", book.mReadPosition);
		v.put("readpercent", book.mReadPercent);
		v.put("readlasttime", book.mReadTime);
		v.put("readtotaltime", book.mReadPosition);
		v.put("readsummary", book.mReadSumary);
		v.put("readzoom", book.mReadZoom);
		v.put("readoffsetx", book.mReadOffsetX);
		v.put("readoffsety", book.mReadOffsetY);
		v.put("author", book.mAuthor);
		v.put("bookid", book.mBookID);
		v.put("isbn", book.mISBN);
		v.put("pubisher", book.mPublisher);
		v.put("publishdate", book.mDRMToken);
		v.put("class", book.mClass);
		v.put("tags", book.mTags);
		v.put("downstatus", book.mDownStatus);
		v.put("downtotalsize", book.mDownTotalSize);
		v.put("downurl", book.mDownUrl);
		v.put("shelfcandel", book.mIsDeleteable);
		v.put("shelfweight", book.mShelfOrderWeight);
		v.put("shelfhide", book.mShelfHide);
		v.put("newchapcount", book.mNewChapCount);
		v.put("autoorder", book.mAutoOrder);
		v.put("bookstatus", book.mBookOverStatus);
		v.put("ext_txt3", book.getPinYinALL());
		v.put("ext_int1", book.mBookSrc);

		ret = insert("booklist", null, v);
		if (ret != -1) {
			if (book.mResourceType == 1) {
				insertMagazine(ret, book.mResourceId, book.mResourceVersion, book.mResourceType, book.mResourceName);
			}
			insertShelfItem(ret, bookWhere, topShelfitemOrder, -1, "书架");
		}
		removeDuplicateBooks(ret, book.mBookID);
		return ret;
	}

	public int updateBook(BookItem book) {

		LOG.I("LOG", "UpdateBook:" + book.mDownStatus + " BookId:" + book.mBookID + " Path:" + book.mFile);
		if (null != book.mName) {
			book.mName = book.mName.replace("《", "");
			book.mName = book.mName.replace("》", "");
		}
		int ret = -1;
		ContentValues v = new ContentValues();
		v.put("name", book.mName);
		v.put("path", book.mFile);
		v.put("type", book.mType);
		v.put("coverpath", book.mCoverPath);
		v.put("coverusedef", book.mIsUserDefCover);
		v.put("charset", book.mCharset);
		v.put("pinyin", book.getPinYin());
		v.put("readposition", book.mReadPosition);
		v.put("readpercent", book.mReadPercent);
		v.put("readlasttime", book.mReadTime);
		v.put("readtotaltime", book.mReadTotalTime);
		v.put("readsummary", book.mReadSumary);
		v.put("readzoom", book.mReadZoom);
		v.put("readoffsetx", book.mReadOffsetX);
		v.put("readoffsety", book.mReadOffsetY);
		v.put("author", book.mAuthor);
		v.put("bookid", book.mBookID);
		v.put("isbn", book.mISBN);
		v.put("pubisher", book.mPublisher);
		v.put("publishdate", book.mDRMToken);
		v.put("class", book.mClass);
		v.put("tags", book.mTags);
		v.put("downstatus", book.mDownStatus);
		v.put("downtotalsize", book.mDownTotalSize);
		v.put("downurl", book.mDownUrl);
		v.put("shelfcandel", book.mIsDeleteable);
		v.put("shelfweight", book.mShelfOrderWeight);
		v.put("shelfhide", book.mShelfHide);
		v.put("newchapcount", book.mNewChapCount);
		v.put("autoorder", book.mAutoOrder);
		v.put("bookstatus", book.mBookOverStatus);
		v.put("ext_txt3", book.getPinYinALL());
		v.put("ext_int1", book.mBookSrc);
		try {
			// A failed update is logged and leaves ret at -1.
			ret = update("booklist", v, "id=" + book.mID, null);
		} catch (Exception e) {
			LOG.E("log", e.getMessage());
		}
		if (book.mBookID > 0 && !hasBookIdExist(book.mBookID)) {
			// Types 26 and 27 never trigger the extra-info request on update.
			if (Account.getInstance().hasSession() && book.mType != 26 && book.mType != 27) {
				APP.getBooksExtraInfo("" + book.mBookID);
			}
		}
		return ret;
	}

	/**
	 * 把文件夹提到第一个
	 */
	public void pushFolderToFirstOrder(String folderName) {
		int folderOrder = queryShelfOrderByClass(folderName);
		int firstOrder = queryFirstOrder();

		// Skips the write when the folder is already first, so repeated calls do not keep lowering
		// the order.
		if (folderOrder != firstOrder) {
			updateShelfOrderByClass(folderName, firstOrder - 1);
		}

	}

	/**
	 * 
	 * @param shelfItemId
	 *            可以是book 也可以是 folder的id
	 */
	public void pushBookToFirstOrder(long shelfItemId) {
		int firstOrder = queryFirstOrder();
		String strQueryShelfItem = "select * from shelfitem where shelfItemId = " + shelfItemId + " order by shelfItemOrder";
		Cursor c = null;

		try {
			c = getInstance().execRawQuery(strQueryShelfItem);
			if (c != null) {
				// Only the first row, the one with the lowest shelfItemOrder, is used.
				if (c.moveToNext()) {
					int itemType = c.getInt(c.getColumnIndex("shelfItemType"));
					int order_shelf = c.getInt(c.getColumnIndex("shelfItemOrder"));
					int order_folder = c.getInt(c.getColumnIndex("shelfItemOrderInFolder"));
					String className = c.getString(c.getColumnIndex("shelfItemClass"));

					// Type 1 moves the item to the top of the shelf. Type 3 moves it to the top of
					// its folder and moves the folder to the top of the shelf.
					if (itemType == 1) {
						if (order_shelf != firstOrder) {
							updateShelfOrderById(shelfItemId, firstOrder - 1);
						}
					} else if (itemType == 3) {
						int firstOrderInFolder = queryFirstInFolderOrder(className);
						int folderOrder = queryShelfOrderByClass(className);

						if (firstOrderInFolder != order_folder) {
							updateShelfOrderInFolder(shelfItemId, firstOrderInFolder - 1);
						}

						if (folderOrder != firstOrder) {
							updateShelfOrderByClass(className, firstOrder - 1);
						}

					}
				}
			}

		} catch (Exception e) {
			LOG.E("log", e.getMessage());
		} finally {
			Util.close(c);
		}

	}

}
