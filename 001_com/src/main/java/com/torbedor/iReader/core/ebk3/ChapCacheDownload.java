/*
 * Downloads one EBK3 chapter file for ChapCacheManager's cache queue, with CDN switching enabled
 * and file type cap. After the base class has handled the outcome, work is posted to the
 * application handler: on error the task is removed and the manager's cache cleared; on success
 * the task is forgotten and the next cache download started.
 */
package com.torbedor.iReader.core.ebk3;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.manager.InternalBookManager;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.tools.FILE;

public class ChapCacheDownload extends Download
{
	private int mBookID;
	private int mChapID;

	public ChapCacheDownload()
	{
		super();
		enableSwitchCdn(true);
		setFileType("cap");
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public void init(int bookId, int chapId, String url, String fileName)
	{
		super.init(url, fileName, 0, true);
		mBookID = bookId;
		mChapID = chapId;
		// Any existing file at the target path is removed so the download starts from nothing.
		FILE.delete(fileName);
	}
	
	@Override
	public void setURL(String url) {
		// Every URL set through here gets InternalBookManager's internal-source parameters for
		// mBookID.
		super.setURL(InternalBookManager.getInstance().appendInternalSrc(url, mBookID));
	}

	@Override
	protected void onError()
	{
		super.onError();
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
				ChapCacheManager.getInstance().removeTask(mDownloadInfo.filePathName);
				ChapCacheManager.getInstance().clearCache();
			}
		});
	}

	@Override
	protected void onFinish()
	{
		super.onFinish();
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
				ChapCacheManager.getInstance().forgetTask(mDownloadInfo.filePathName);
				ChapCacheManager.getInstance().startNextCache();
			}
		});
	}

	public int getBookId()
	{
		return mBookID;

	}

	public int getChapId()
	{
		return mChapID;
	}

	@Override
	protected boolean checkFile(String fileName)
	{
		// The base Download's file check is answered by the native EBK3 chapter CRC check.
		return core.checkEbk3ChapCRC(fileName);
	}
}
