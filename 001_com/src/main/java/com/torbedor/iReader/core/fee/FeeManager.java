/*
 * Singleton that tracks charge orders per file path. bookStates and cascoonStates map a path to
 * its order and its comic info, and currentPath names the entry the visible screen uses, which
 * getContent and most methods read. startRequest registers an order and usually makes it current;
 * applyCurrentFee, complete, getType and cancel end the current one by removing both map entries
 * and clearing currentPath. One book's auto-order choice is held in memory and written to the
 * booklist table by updateAutoOrder, while the static helpers read that table's autoorder column.
 */
package com.torbedor.iReader.core.fee;

import android.database.Cursor;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cartoon.CartoonBookInfo;
import com.torbedor.iReader.cartoon.download.CartoonHeadManager;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.core.ebk3.Ebk3ResourceManager;
import com.torbedor.iReader.online.OnlineBookManager;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.ReadUiManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeeManager
{
	/**
	 * Created on the first getInstance call and kept for the process.
	 */
	private static FeeManager instance = null;

	/**
	 * A path maps to at most one order, so a second startRequest for the same path replaces the
	 * stored entry.
	 */
	private HashMap<String, ChargeOrder> bookStates;
	private HashMap<String, CartoonBookInfo> cartoonStates;
	/**
	 * Set to an empty string by hasFileId and cancel to mean no order is current.
	 */
	private String currentPath; // 主path,当前显示界面的

	/**
	 * Set only while an order is current; cleared by cancel and by resumePendingAutoOrder.
	 */
	private boolean pendingAutoOrder;
	/**
	 * 0 means no auto-order change is waiting; applyAutoOrderState writes a non-zero ID to the
	 * database and then resets it.
	 */
	private int autoOrderBookId;
	private boolean autoOrderEnabled;

	private int reservedH;
	private boolean reservedI;

	/**
	 * Held until takeExtraText reads and clears them.
	 */
	private String extraTitle;
	private String extraInfo;

	private FeeManager()
	{
		hasFileId();
		if (Boolean.FALSE)
			System.out.println(Predicate.class);
	}

	public static FeeManager getInstance()
	{
		return resetFileId();
	}

	/**
	 * Double-checked locking: the outer test skips the lock once the instance exists, and the
	 * inner test stops two threads that both saw null from building two instances.
	 */
	public static FeeManager resetFileId()
	{
		if (instance == null)
		{
			synchronized (FeeManager.class)
			{
				if (instance == null)
					instance = new FeeManager();
			}
		}
		return instance;
	}

	/**
	 * Creates only the missing maps; currentPath is reset only together with a new bookStates, so
	 * a repeat call keeps the current order.
	 */
	public void hasFileId()
	{
		if (cartoonStates == null)
			cartoonStates = new HashMap<String, CartoonBookInfo>();

		if (bookStates == null)
		{
			bookStates = new HashMap<String, ChargeOrder>();
			currentPath = "";
		}
	}

	public void putCartoonState(String path, CartoonBookInfo picInfo)
	{
		if (cartoonStates == null)
			cartoonStates = new HashMap<String, CartoonBookInfo>();
		cartoonStates.put(path, picInfo);
	}

	/**
	 * Comic info of the current path, or null when there is none.
	 */
	public CartoonBookInfo getFilePath()
	{
		if (cartoonStates != null)
			return cartoonStates.get(currentPath);
		else
			return null;
	}

	/**
	 * With vipflag 5 the new order becomes current, and setFileInfo and addExtraParams act on it;
	 * with 3 or 7 it is stored and started, but those calls keep acting on the earlier current
	 * order.
	 */
	public void startRequest(String url, String path, int vipflag)
	{
		ChargeOrder content = new ChargeOrder();
		bookStates.put(path, content);
		content.startRequest(url, path, vipflag);
		// requests of type 3 and 7 do not become the current path
		if (vipflag != 3 && vipflag != 7)
		{
			currentPath = path;
		}
	}

	/**
	 * Acts on the current order only and does nothing when none is current.
	 */
	public void setFileInfo(int bookId, String fileUrl, String encryptType)
	{
		ChargeOrder content = getContent();
		if (content == null)
			return;
		content.setFileInfo(bookId, fileUrl, encryptType);
	}

	public void addExtraParams(HashMap<String, Object> params)
	{
		ChargeOrder content = getContent();
		if (content == null)
			return;
		content.addExtraParams(params);
	}

	/**
	 * Cancels and forgets the order for path and drops its comic info; when path is the current
	 * one, cancel also clears currentPath and pendingAutoOrder.
	 */
	public void setDownloadUrl(String path)
	{
		ChargeOrder content = bookStates.get(path);
		if (content != null)
			content.cancel();

		bookStates.remove(path);
		cartoonStates.remove(path);
		if (path != null && path.equals(currentPath))
			cancel();
	}

	/**
	 * Removes path from both maps without cancelling anything and without touching currentPath.
	 */
	public void parseCartoonResponse(String path)
	{
		bookStates.remove(path);
		cartoonStates.remove(path);
	}

	/**
	 * Completes the order stored for path, then forgets it; a path with no order keeps its comic
	 * info.
	 */
	public void handleResponse(String path)
	{
		ChargeOrder content = bookStates.get(path);
		if (content == null)
			return;
		content.complete();
		parseCartoonResponse(path);
	}

	public ChargeOrder getContent()
	{
		if (bookStates != null)
			return bookStates.get(currentPath);
		else
			return null;
	}

	public ChargeOrder getChargeOrder()
	{
		return getContent();
	}

	public String getPath()
	{
		return currentPath;
	}

	/**
	 * Type of the current order, or 0 when there is none; deleteCurrentFile and
	 * isCurrentDownloading choose a download manager from it.
	 */
	public int getUrl()
	{
		ChargeOrder contents = getContent();
		return contents != null ? contents.getType() : 0;
	}

	/**
	 * The page's order of the current charge order: its file starts with the paid URL by the
	 * order's type (a comic head, 9/10/11, is bound to its page by the caller), then the order is
	 * forgotten.
	 */
	public void applyCurrentFee(String ok)
	{
		ChargeOrder contents = getContent();
		if (contents == null)
			return;
		contents.setDownloadUrl(ok);
		String path = currentPath;
		int type = contents.getType();
		// Type 1 saves the task before starting it, types 6, 2 and 4 go straight to their manager,
		// and other types start nothing here.
		if (type == 1)
		{
			DownloadManager.getInstance().saveTask(path);
			DownloadManager.getInstance().startTaskWithUrl(path, ok);
		} else if (type == 6)
		{
			Ebk3ResourceManager.getInstance().startTaskWithUrl(path, ok);
		} else if (type == 2 || type == 4)
		{
			ChapDownloadManager.getInstance().startTaskWithUrl(path, ok);
		}
		// handleResponse completes the order and removes it by path; cancel then clears
		// currentPath and pendingAutoOrder, and its own map removals find nothing left.
		handleResponse(path);
		cancel();
	}

	/** An order page closed unpaid: the current order is dropped with its waiting file, as a failed answer drops it. */
	public void dropCurrent()
	{
		// Only the order's own drop runs, and currentPath and the map entries stay, so getContent
		// still returns this order afterwards.
		ChargeOrder content = getContent();
		if (content != null)
			content.drop();
	}

	/**
	 * Cancels the current order if there is one, then clears the current state in either case.
	 */
	public void getType()
	{
		ChargeOrder content = getContent();
		if (content != null)
			content.cancel();
		cancel();
	}

	/**
	 * Removes the comic head download task of the current path and does nothing while no path is
	 * current.
	 */
	public void getExtra()
	{
		if (currentPath == null || currentPath.length() <= 0)
			return;

		CartoonHeadManager.getInstance().removeTask(currentPath);
	}

	/**
	 * Forgets the current order without cancelling it.
	 */
	public void cancel()
	{
		bookStates.remove(currentPath);
		cartoonStates.remove(currentPath);
		currentPath = "";
		pendingAutoOrder = false;
	}

	/**
	 * Completes and resets the current order before forgetting it; with no current order, nothing
	 * changes and pendingAutoOrder stays as it was.
	 */
	public void complete()
	{
		ChargeOrder content = getContent();
		if (content != null)
		{
			content.complete();
			content.resetFileId();
			cancel();
		}
	}

	/**
	 * The flag is set only while an order is current, so resumePendingAutoOrder later has an order
	 * to complete.
	 */
	public void markAutoOrderPending()
	{
		if (getContent() == null)
			return;
		pendingAutoOrder = true;
	}

	public boolean isAutoOrderPending()
	{
		return pendingAutoOrder;
	}

	public boolean isCurrentReady()
	{
		ChargeOrder content = getContent();
		return content != null && content.hasFileId();
	}

	public String getCurrentTitle()
	{
		ChargeOrder content = getContent();
		return content != null ? content.getFilePath() : null;
	}

	public String getCurrentExtra()
	{
		ChargeOrder content = getContent();
		return content != null ? content.getExtra() : null;
	}

	/**
	 * Only chapter paths carry a book ID; a path that parses to book 0 or less refreshes nothing.
	 */
	public void refreshOnlineBook()
	{
		if (!PATH.isChapPathName(currentPath))
			return;
		int bookID = PATH.getBookIDByChapPathName(currentPath);
		if (bookID > 0)
			OnlineBookManager.getInstance().refreshBook(bookID);
	}

	/**
	 * Takes effect once per mark: the flag is cleared first, then the current order is completed
	 * and forgotten, and any stored auto-order choice is written.
	 */
	public void resumePendingAutoOrder()
	{
		if (!pendingAutoOrder)
			return;
		pendingAutoOrder = false;
		complete();
		applyAutoOrderState();
	}

	/**
	 * The order type picks the manager holding the task: 1 for DownloadManager, 6 for
	 * Ebk3ResourceManager, and anything else, including 0 when no order is current, for
	 * ChapDownloadManager. Both getUrl reads happen before cancel, so they see the same order.
	 */
	public void deleteCurrentFile()
	{
		if (currentPath == null)
			return;

		if (getUrl() == 1)
		{
			DownloadManager.getInstance().removeTask(currentPath);
		} else if (getUrl() == 6)
		{
			Ebk3ResourceManager.getInstance().removeTask(currentPath);
		} else
		{
			ChapDownloadManager.getInstance().removeTask(currentPath);
		}

		cancel();
	}

	/**
	 * Uses the same type-to-manager choice as deleteCurrentFile and returns false when that
	 * manager holds no task for the path.
	 */
	public boolean isCurrentDownloading()
	{
		if (currentPath == null)
			return false;

		Download curDownInfo;
		if (getUrl() == 1)
		{
			curDownInfo = DownloadManager.getInstance().getTask(currentPath);
		} else if (getUrl() == 6)
		{
			curDownInfo = Ebk3ResourceManager.getInstance().getTask(currentPath);
		} else
		{
			curDownInfo = ChapDownloadManager.getInstance().getTask(currentPath);
		}

		return curDownInfo != null ? curDownInfo.isRunning() : false;
	}

	/**
	 * Writes the held choice once; resetting the ID makes isAutoOrderActive false until
	 * setAutoOrder runs again.
	 */
	public void applyAutoOrderState()
	{
		if (autoOrderBookId == 0)
			return;
		updateAutoOrder(autoOrderBookId, autoOrderEnabled);

		autoOrderBookId = 0;
	}

	/**
	 * True from a setAutoOrder call with a non-zero ID and enabled set until the next
	 * applyAutoOrderState or resetAutoOrderBookId.
	 */
	public boolean isAutoOrderActive()
	{
		return (autoOrderBookId != 0 && autoOrderEnabled);
	}

	/**
	 * Turns auto-order off for every booklist row in one statement and leaves the in-memory fields
	 * untouched.
	 */
	public static void clearAllAutoOrder()
	{
		String sql = "update booklist set autoorder = 0";
		DBAdapter.getInstance().execSQL(sql);
	}

	/**
	 * Collects the books with autoorder 1, most recently read first, as objects with BookId and
	 * BookName. An exception stops the loop, and the cursor is still closed in finally.
	 */
	public static JSONArray getAutoOrderBooksJson()
	{
		Cursor cursor = null;
		JSONArray array = new JSONArray();

		try
		{
			cursor = DBAdapter.getInstance().queryBooks("autoorder == 1", "readlasttime desc", null);
			while (cursor.moveToNext())
			{
				int bookId = cursor.getInt(cursor.getColumnIndex("bookid"));
				String bookName = cursor.getString(cursor.getColumnIndex("name"));
				int type = cursor.getInt(cursor.getColumnIndex("type"));

				if (type == 26 && !StringUtil.isEmpty(bookName))
				{
					if (!bookName.startsWith(""))
						bookName = "" + bookName;
					bookName += "";
				} else if (type == 27 && !StringUtil.isEmpty(bookName))
				{
					if (!bookName.startsWith(""))
						bookName = "" + bookName;
					bookName += "";
				}

				JSONObject json = new JSONObject();
				json.put("BookId", bookId);
				json.put("BookName", bookName);
				array.put(json);
			}
		} catch (Exception e)
		{
			// the books collected so far are returned
		} finally
		{
			if (cursor != null)
				cursor.close();
		}
		return array;
	}

	/**
	 * Pages the same query into an ID string joined by "|", with pageIndex counting from 1. For
	 * example, pageSize 10 and pageIndex 2 give start 10 and end 20, so rows 10 to 19 are joined.
	 * pageIndex 0 or below is clamped to the first page.
	 */
	public static String getAutoOrderBookIds(int pageSize, int pageIndex)
	{
		Cursor cursor = null;
		String ids = "";

		int index = 0;
		cursor = DBAdapter.getInstance().queryBooks("autoorder == 1", "readlasttime desc", null);

		pageIndex = pageIndex - 1;
		int start = pageIndex * pageSize;

		if (start < 0)
			start = 0;
		int end = pageSize + start;

		while (cursor.moveToNext() && index < end)
		{
			if (index < start)
			{
				index++;
				continue;
			}

			int bookId = cursor.getInt(cursor.getColumnIndex("bookid"));
			// index equals start for the first ID of the page, so the separator goes only before
			// the later IDs.
			if (index > start)
				ids += "|";
			ids += bookId + "";

			index++;
		}
		cursor.close();

		return ids;
	}

	public void setExtraInfo(String title, String info)
	{
		extraTitle = title;
		extraInfo = info;
	}

	/**
	 * Appends the title and then the info, skipping each when null or empty, and clears both, so a
	 * second call returns an empty string until setExtraInfo runs again.
	 */
	public String takeExtraText()
	{
		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(extraTitle))
		{
			sb.append("");
			sb.append(extraTitle);
		}
		if (!TextUtils.isEmpty(extraInfo))
		{
			sb.append("");
			sb.append(extraInfo);
		}
		clearExtraInfo();
		return sb.toString();
	}

	public void clearExtraInfo()
	{
		extraTitle = "";
		extraInfo = "";
	}

	public int getAutoOrderBookId()
	{
		return autoOrderBookId;
	}

	public boolean isAutoOrderEnabled()
	{
		return autoOrderEnabled;
	}

	public void resetAutoOrderBookId()
	{
		autoOrderBookId = 0;
	}

	/**
	 * Keeps the choice in memory and passes it to ReadUiManager; the database is written later by
	 * applyAutoOrderState.
	 */
	public void setAutoOrder(int bookId, boolean enabled)
	{
		autoOrderBookId = bookId;
		autoOrderEnabled = enabled;
		ReadUiManager.getInstance().setAutoOrder(bookId, enabled);
	}

	/**
	 * Writes the row only when the stored flag differs, so enabling a book whose mAutoOrder is
	 * already 1 writes nothing; a missing book is logged and ignored.
	 */
	public static void updateAutoOrder(int bookId, boolean enabled)
	{
		BookItem book = DBAdapter.getInstance().queryBookID(bookId);
		if (book == null)
		{
			LOG.E("ireader2", "updateAutoOrder null");
			return;
		}

		if (book.mAutoOrder != (enabled ? 1 : 0))
		{
			book.mAutoOrder = enabled ? 1 : 0;
			DBAdapter.getInstance().updateBook(book);
		}
	}

	/**
	 * True when a book with both this ID and this type exists and has mAutoOrder 1.
	 */
	public static boolean isAutoOrderBookAt(int bookId, int bookType)
	{
		BookItem book = DBAdapter.getInstance().queryBookID(bookId, bookType);
		return book != null  && book.mAutoOrder == 1;
	}

	public static boolean isAutoOrderBook(int bookId)
	{
		BookItem book = DBAdapter.getInstance().queryBookID(bookId);
		return book != null  && book.mAutoOrder == 1;
	}
}
