/*
 * Downloads one EBK3 chapter for ChapDownloadManager and, when finished, appends it to its book
 * file and then either opens the book at that chapter or adds the book to the shelf. Completion
 * runs on the application handler: the task is forgotten if the file exists, the next waiting
 * download starts, and then, unless closeOpen was called, the chapter is appended; if the book
 * file is missing, its header is downloaded to that path first. A failure of the chapter or the
 * header download removes the task and sends message 112 with the chapter path.
 */
package com.torbedor.iReader.core.ebk3;

import android.support.v4.util.ArrayMap;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.InternalBookManager;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;
import com.torbedor.report.ReportManager;
import com.torbedor.report.report.ReportField;

import java.util.Map;

import app.report.openbook.ReportFileChecker;

public class ChapDownload extends Download
{
	private int mBookID;
	private int mChapID;

	private String mBookPathName;

	private boolean mIsAutoOpenBook;

	private HttpChannel mHeaderHttpChannel;
	private HttpChannel mCoverhHttpChannel;

	public static final int CHAP_LIVE_NOT_EXIST = 0;
	public static final int CHAP_LIVE_WAIT_SHOW_ORDER = 5;
	/**
	 * Cleared by closeOpen; when false, onFinish still releases the task and starts the next
	 * download but skips append and open.
	 */
	private boolean isOpen;

	public ChapDownload()
	{
		super();
		enableSwitchCdn(true);
		setFileType("cap");
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	/**
	 * Both flags start true, so by default a finished chapter is appended and the book opened; any
	 * old file at chapName is deleted first.
	 */
	public void init(int bookId, int chapId, String url, String bookPathName, String chapName)
	{
		super.init(URL.appendURLParam(url), chapName, 0, true);
		mBookID = bookId;
		mChapID = chapId;
		mBookPathName = bookPathName;
		isOpen = true;
		mIsAutoOpenBook = true;
		FILE.delete(chapName);
	}

	public void closeOpen() {
		this.isOpen = false;
	}

	@Override
	public void cancel()
	{
		// Besides the base download, any header or cover channel is cancelled, released and
		// dropped.
		super.cancel();
		if (mHeaderHttpChannel != null)
		{
			mHeaderHttpChannel.cancel();
			mHeaderHttpChannel.release();
			mHeaderHttpChannel = null;
		}

		if (mCoverhHttpChannel != null)
		{
			mCoverhHttpChannel.cancel();
			mCoverhHttpChannel.release();
			mCoverhHttpChannel = null;
		}
	}

	private void appendAndOpen()
	{


		// If the book cannot take an appended chapter, the progress dialog is hidden and nothing
		// is appended, opened or shelved.
		if (!APP.canBookAppend(mBookPathName)) {
			APP.hideProgressDialog();
			return;
		}

		String ext = FILE.getExt(mBookPathName);

		if (ext != null && "epub".equalsIgnoreCase(ext)) {
			core.appendEpubFile(mBookPathName, mDownloadInfo.filePathName);
		} else {
			ZLError error = new ZLError();
			boolean result = core.appendChapFile(mBookPathName, mDownloadInfo.filePathName, mBookID, error);
			// A failed append is reported only for reportable book files and error codes other
			// than 205; the reported chapter path prefers a sibling file with an .error suffix
			// when one exists.
			if (ReportFileChecker.isReportableFile(mBookPathName)
					&& !result
					&& (error.code != 205)) {
				Map<String, String> params = new ArrayMap<String, String>();
				params.put("book_id", mBookID + "");
				params.put("bookPath", mBookPathName);
				String fileName = mDownloadInfo.filePathName;
				fileName = FILE.isExist(fileName + ".error") ? fileName + ".error" : fileName;
				params.put("chapPath", fileName);
				params.put("scene_reason_code", error.code + "");
				params.put("error_msg", "on ChapDownload.appendAndOpen::" + error.toString());
				params.put("scene_reason", 5 + "");
				ReportManager.report(ReportField.OPEN_BOOK, params);
			}
		}

		APP.setCurrBook(mBookPathName, 2);

		// closeAutoOpen switches this last step from opening the book at mChapID to creating the
		// book entry and sending message 10111.
		if (mIsAutoOpenBook)
			ChapDownloadManager.sendChapReadMessage(mBookPathName, mChapID, false);
		else
			insertBookToShelf();
	}

	@Override
	public void onError()
	{
		//移除task
		IreaderApplication.getInstance().getHandler().post(new Runnable()
		{
			{
				if (Boolean.FALSE) {
					System.out.println(Predicate.class);
				}
			}

			@Override
			public void run()
			{
				ChapDownloadManager.getInstance().removeTask(mDownloadInfo.filePathName);
				APP.sendMessage(112, mDownloadInfo.filePathName);
			}
		});
	}

	@Override
	public void onFinish()
	{
		// 移除Task，加载下一个
		IreaderApplication.getInstance().getHandler().post(new Runnable()
		{
			{
				if (Boolean.FALSE) {
					System.out.println(Predicate.class);
				}
			}

			@Override
			public void run()
			{
				if(FILE.isExist(mDownloadInfo.filePathName)) {
					ChapDownloadManager.getInstance().forgetTask(mDownloadInfo.filePathName);
				}
				ChapDownloadManager.getInstance().startNextWaiting();
				if (!isOpen) return;
				if (mBookPathName != null && mBookPathName.length() > 0)
				{
					if (FILE.isExist(mBookPathName))
						appendAndOpen();
					else
						headerDownload();
				} else {
					// Without a book path nothing is appended; message 111 carries the chapter
					// path only if the file was actually written.
					if (FILE.isExist(mDownloadInfo.filePathName)) {
						APP.sendMessage(111, mDownloadInfo.filePathName);
					}
				}
			}
		});
	}

	private void headerDownload()
	{
		String url = URL.appendURLParam(URL.URL_HEADER_DOWNLOAD + mBookID);
		mHeaderHttpChannel = new HttpChannel();
		mHeaderHttpChannel.setRequestTag(String.valueOf(mChapID));
		mHeaderHttpChannel.setListener(new HttpChannelListener()
		{
			{
				if (Boolean.FALSE) {
					System.out.println(Predicate.class);
				}
			}

			@Override
			public void onHttpEvent(HttpRequestTask task, int event, Object data)
			{
				switch (event)
				{
					case 0:
						// Event 0 reuses this download's onError, so a failed header download also
						// removes the chapter task and sends message 112.
						onError();
						break;
					case 7:
						IreaderApplication.getInstance().getHandler().post(new Runnable()
						{
							{
								if (Boolean.FALSE) {
									System.out.println(Predicate.class);
								}
							}

							@Override
							public void run()
							{
								appendAndOpen();
							}
						});
						break;
				}
			}
		});
		// The header is saved directly at mBookPathName, which is why onFinish checks for that
		// file before choosing this route.
		mHeaderHttpChannel.downloadFile(url, mBookPathName);
	}

	@Override
	public void setURL(String url) {
		super.setURL(InternalBookManager.getInstance().appendInternalSrc(url, mBookID));
	}

	@Override
	public void save()
	{
		// Adds a shelf entry of type 10 only when a book path is set and the database has no book
		// for it yet; repeated saves do nothing.
		if (mBookPathName == null || mBookPathName.length() == 0)
			return;
		if (DBAdapter.getInstance().queryBook(mBookPathName) != null)
			return;
		BookItem book = new BookItem();
		book.mFile = mBookPathName;
		book.mName = FILE.getNameNoPostfix(mBookPathName);
		book.mCoverPath = PATH.getCoverPathName(mBookPathName);
		book.mBookID = mBookID;
		book.mType = 10;
		DBAdapter.getInstance().insertBook(book);
	}

	@Override
	protected boolean checkFile(String fileName)
	{
		return core.checkEbk3ChapCRC(fileName);
	}

	public void closeAutoOpen()
	{
		mIsAutoOpenBook = false;
	}

	private void insertBookToShelf()
	{
		BaseBook.createBook(mBookPathName);
		APP.sendEmptyMessage(10111);
	}
}
