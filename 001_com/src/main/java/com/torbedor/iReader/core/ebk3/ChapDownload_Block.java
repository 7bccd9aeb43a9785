/*
 * Downloads one EBK3 chapter and appends it to a given book file, reporting only through a
 * BlockDownloadListener rather than a download manager. When the chapter finishes, an existing
 * book file gets the chapter appended on the application handler; otherwise the book header is
 * downloaded to that path first and the append follows. Either route calls the listener's onFinish
 * after the append whether or not it succeeded, and failed appends are reported as open-book
 * errors.
 */
package com.torbedor.iReader.core.ebk3;

import android.support.v4.util.ArrayMap;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;
import com.torbedor.report.ReportManager;
import com.torbedor.report.report.ReportField;

import java.util.Map;

import app.report.openbook.ReportFileChecker;

public class ChapDownload_Block extends Download
{
	private int mBookID;
	private int mChapID;

	private String mBookFileName;

	private HttpChannel mHeaderHttpChannel;

	private BlockDownloadListener mListener;

	/**
	 * init runs in the constructor, so the download is ready as soon as it is built; any old
	 * chapter file is deleted.
	 */
	public ChapDownload_Block(String url, String bookFileName, String chapFileName, int bookId, int chapId)
	{
		super.init(url, chapFileName, 0, true);
		mBookID = bookId;
		mChapID = chapId;
		mBookFileName = bookFileName;
		FILE.delete(chapFileName);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	/**
	 * Must be called before start, onError or onFinish, all of which call the listener without a
	 * null check.
	 */
	public void setListener(BlockDownloadListener l)
	{
		mListener = l;
	}

	@Override
	protected void onError()
	{
		// Only the listener hears about a failure; nothing here removes a task or retries.
		mListener.onError();
	}

	@Override
	protected void onFinish()
	{
		if (FILE.isExist(mBookFileName))
		{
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
					ZLError error = new ZLError();
					// On this path the listener is notified just as on the header-download path.
					boolean result = core.appendChapFile(mBookFileName, mDownloadInfo.filePathName, mBookID, error);
					mListener.onFinish();
					// As in ChapDownload, error code 205 and non-reportable books are not
					// reported, and a chapter file with an .error suffix is named in place of the
					// chapter when present.
					if (ReportFileChecker.isReportableFile(mBookFileName)
							&& !result
							&& (error.code != 205)) {
						Map<String, String> params = new ArrayMap<String, String>();
						params.put("book_id", mBookID + "");
						params.put("bookPath", mBookFileName);
						String fileName = mDownloadInfo.filePathName;
						fileName = FILE.isExist(fileName + ".error") ? fileName + ".error" : fileName;
						params.put("chapPath", fileName);
						params.put("scene_reason_code", error.code + "");
						params.put("error_msg", "on ChapDownload_Block.onFinish::" + error.toString());
						params.put("scene_reason", 5 + "");
						ReportManager.report(ReportField.OPEN_BOOK, params);
					}
				}
			});
		} else
		{
			headerDownload();
		}
	}

	@Override
	public void start()
	{
		// onStart is called before the base start, so the listener hears it before any onError or
		// onFinish from this download.
		mListener.onStart();
		super.start();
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
						// Event 0 of the header request is routed to this class's onError, so a
						// header failure reaches the listener as an ordinary download error.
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
								ZLError error = new ZLError();
								boolean result = core.appendChapFile(mBookFileName, mDownloadInfo.filePathName, mBookID, error);
								mListener.onFinish();
								if (ReportFileChecker.isReportableFile(mBookFileName)
										&& !result
										&& (error.code != 205)) {
									Map<String, String> params = new ArrayMap<String, String>();
									params.put("book_id", mBookID + "");
									params.put("bookPath", mBookFileName);
									String fileName = mDownloadInfo.filePathName;
									fileName = FILE.isExist(fileName + ".error") ? fileName + ".error" : fileName;
									params.put("chapPath", fileName);
									params.put("scene_reason_code", error.code + "");
									params.put("error_msg", "on ChapDownload_Block.headerDownload::" + error.toString());
									params.put("scene_reason", 5 + "");
									ReportManager.report(ReportField.OPEN_BOOK, params);
								}
							}
						});
						break;
				}
			}
		});
		// The header is written straight to mBookFileName; event 7 then appends the chapter
		// exactly as onFinish does for an existing book.
		mHeaderHttpChannel.downloadFile(url, mBookFileName);
	}
}
