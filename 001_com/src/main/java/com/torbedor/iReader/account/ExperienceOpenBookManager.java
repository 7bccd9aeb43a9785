/*
 * Tracks at most one open book and records a reading session when that same book is closed.
 * openBook stores the file path and open time. closeBook checks that the closing file matches,
 * maps the numeric type to a format name, and appends a record through PayOrderSyncStore for the
 * current account. Calls are meant to pair as openBook then closeBook, and the singleton's
 * synchronized methods keep them from interleaving.
 */
package com.torbedor.iReader.account;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.Date;

import org.json.JSONObject;

public final class ExperienceOpenBookManager extends AccountPathBase
{
	private JSONObject bookOpenInfo;

	/**
	 * Hash of the open file's path, where 0 means no book is open. A path whose hashCode is 0
	 * therefore reads as not open.
	 */
	private int openBookHash;

	private static ExperienceOpenBookManager instance;

	private ExperienceOpenBookManager()
	{
	}

	/**
	 * Creates the single instance lazily under the class lock.
	 */
	public static ExperienceOpenBookManager getInstance()
	{
		synchronized (ExperienceOpenBookManager.class)
		{
			if (instance == null)
			{
				instance = new ExperienceOpenBookManager();
			} else
			{
				return instance;
			}
		}
		return instance;
	}

	@Override
	public synchronized void setAccountName(String name)
	{
		super.setAccountName(name);
	}

	/**
	 * 保存上次同步时订单的编号
	 * 
	 * @param orderId
	 */
	public synchronized void saveSyncOrderId(String orderId)
	{
		SPHelperTemp.getInstance().setString("Exp_Syn_Date_OrderId", orderId);
	}

	public synchronized void openBook(BookItem book)
	{
		// Any earlier open record is dropped first, so opening a second book before closing the
		// first forgets the first.
		bookOpenInfo = null;
		if (book == null)
			return;
		if (TextUtils.isEmpty(book.mFile))
			return;

		bookOpenInfo = new JSONObject();
		try
		{
			Date d = new Date();
			bookOpenInfo.put(OpenBookKeys.FILE_PATH, book.mFile);
			bookOpenInfo.put(OpenBookKeys.OPEN_DATE, d.getTime());
			openBookHash = book.mFile.hashCode();

		} catch (Exception e)
		{
			bookOpenInfo = null;
		}
	}

	public synchronized void closeBook(String userName, BookItem book, boolean completed)
	{
		// Cleared before any check, so isBookOpened() is false after every closeBook call,
		// including calls that record nothing.
		openBookHash = 0;
		if (bookOpenInfo == null)
			return;
		if (book == null)
			return;
		if (TextUtils.isEmpty(book.mFile))
			return;
		String filePath = bookOpenInfo.optString(OpenBookKeys.FILE_PATH, "");
		// Closing a file other than the one opened discards the record without reporting anything.
		if (!filePath.equals(book.mFile))
		{
			bookOpenInfo = null;
			return;
		}
		Date d = new Date();
		try
		{
			String bookType = "";
			// Unlisted type codes such as 6 or 11 leave bookType empty and return inside the try.
			// That return skips the final reset, so bookOpenInfo stays set.
			switch (book.mType)
			{
				case 1:
					bookType = "TXT";
					break;
				case 2:
					bookType = "UMD";
					break;
				case 3:
					bookType = "CHM";
					break;
				case 4:
					bookType = "HTM";
					break;
				case 5:
					bookType = "EPUB";
					break;
				case 7:
					bookType = "PDB";
					break;
				case 12:
					bookType = "PDF";
					break;
				case 25:
					bookType = "MOBI";
					break;
				case 8:
					bookType = "EBK2";
					break;
				case 9:
				case 10:
					bookType = "EBK3";
					break;
				case 24:
					bookType = "ZYEPUB";
					break;

			}
			if (TextUtils.isEmpty(bookType))
				return;

			// The start time falls back to now if it is missing, which gives a zero-length
			// session. completed is sent as "1" or "0".
			reportReading(userName, book.mFile, String.valueOf(book.mBookID), bookType, completed ? "1" : "0", bookOpenInfo.optLong(OpenBookKeys.OPEN_DATE, d.getTime()), d.getTime());
		} catch (Exception e)
		{

		}
		bookOpenInfo = null;
	}

	public synchronized boolean isBookOpened()
	{
		return openBookHash != 0;
	}
	
	private void reportReading(String userName, String filePath, String bookId, String bookType, String completed, long startTime, long endTime)
	{
		// accountName comes from AccountPathBase. When a different user closes a book, the manager
		// switches to that account and stores 10000 under "Exp_Syn_Date_Length".
		if (!accountName.equals(userName))
		{
			setAccountName(userName);
			SPHelperTemp.getInstance().setLong("Exp_Syn_Date_Length", 10000L);
		}
		// A new store is created for each record, keyed by the current accountName.
		new PayOrderSyncStore(accountName).appendRecord(filePath, bookId, bookType, completed, startTime, endTime);
	}

	class OpenBookKeys
	{
		static final String FILE_PATH = "FilePath";
		static final String OPEN_DATE = "OpenDate";
	}
}
