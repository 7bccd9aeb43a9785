/*
 * Downloads a zip package of a chapter range for one book, unpacks the chapters into the chapter
 * directory, and works with Ebk3ResourceManager. init builds the request URL from the 0-based
 * range, sent 1-based, and deletes any older package file. onFinish unzips the package and deletes
 * it. If the book file exists and the opened chapter begins the range, it passes that chapter to
 * finishPackageDownload. If the book file is missing, it fetches it over a separate HttpChannel,
 * whose finish handler appends the chapter through core.appendChapFile. While no "end" entry has
 * been seen and mNextStartChapId is below mEndChapID, it asks for the next package; otherwise the
 * task is forgotten.
 */
package com.torbedor.iReader.core.ebk3;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;
import com.torbedor.report.ReportManager;
import com.torbedor.report.report.ReportField;
import com.torbedor.iReader.bookshelf.manager.InternalBookManager;
import app.report.openbook.ReportFileChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PackageDownload extends Download
{
	public static final int BUF_SIZE = 8192;

	private String mBookFullPath;
	private int mBookID;
	/**
	 * Cleared by downloadClose, after which append no longer hands the chapter to
	 * Ebk3ResourceManager.
	 */
	private boolean isOpen = true;
	private String mDownURLSite;
	private int mEndChapID;
	private boolean isExistFile = false;

	/**
	 * Holds the book-file request while it runs. onFinish starts a new request only while this is
	 * null.
	 */
	private HttpChannel mHeaderHttpChannel;
	/**
	 * Highest chapter id unpacked so far, starting at mStartChapID. unzip only raises it.
	 */
	private int mNextStartChapId;
	/**
	 * Set by unzip when the archive holds an entry named "end"; it stops further packages.
	 */
	private boolean isPackDownLoadEnd = false;
	private int mOpenBookChapID;
	private boolean isPackDownSuccess = false;
	private int mStartChapID;

	public PackageDownload()
	{
	}

	public void init(int bookID, int openBookChapID, int startChapID, int endChapID, String url, String bookFullPath,
					 String downPackPathName)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("bookId=" + bookID);
		// For startChapID 0 and endChapID 9, the query becomes
		// "bookId=<id>&startChapID=1&endChapID=10".
		sb.append("&startChapID=" + (startChapID + 1));
		sb.append("&endChapID=" + (endChapID + 1));
		String urlDestorage = null;
		// A "?" past the first character means the URL already has a query, so the parameters are
		// joined with "&".
		if (url.indexOf("?") > 0)
		{
			urlDestorage = url + "&" + sb.toString();
		} else
		{
			urlDestorage = url + "?" + sb.toString();
		}
		super.init(URL.appendURLParam(urlDestorage), downPackPathName, 0, true);

		mOpenBookChapID = openBookChapID;
		isPackDownLoadEnd = false;
		mDownURLSite = url;
		mBookID = bookID;
		mStartChapID = startChapID;
		mEndChapID = endChapID;
		mBookFullPath = bookFullPath;
		mNextStartChapId = mStartChapID;

		LOG.I("LOG", "LOG" + " PackPath startChapID:" + startChapID + " endChapID:" + endChapID + " " + downPackPathName);
		// Clears a leftover package file so the new download does not build on it.
		FILE.delete(downPackPathName);
	}

	@Override
	public void cancel()
	{
		super.cancel();
		if (mHeaderHttpChannel != null)
		{
			mHeaderHttpChannel.cancel();
			mHeaderHttpChannel.release();
			mHeaderHttpChannel = null;
		}
		// The task is keyed by the opened chapter, not the range start. Cancel also stops the
		// book-file request before forgetting it.
		String pathName = PATH.getPACKPathName(mBookID, mOpenBookChapID);
		Ebk3ResourceManager.getInstance().forgetTask(pathName);
		Ebk3ResourceManager.getInstance().removeInvalidPackage();
	}

	@Override
	protected void onError()
	{
		super.onError();
		String pathName = PATH.getPACKPathName(mBookID, mOpenBookChapID);
		Ebk3ResourceManager.getInstance().forgetTask(pathName);
		// Message 119 is posted through APP after the package task is forgotten.
		APP.sendEmptyMessage(119);
	}

	@Override
	protected void onFinish()
	{
		Ebk3ResourceManager.getInstance().forgetTask(mDownloadInfo.filePathName);
		// Besides the success flag, unzip updates mNextStartChapId and isPackDownLoadEnd, which
		// the checks below read.
		isPackDownSuccess = unzip(mDownloadInfo.filePathName, PATH.getChapDir(), mBookID);
		isExistFile = FILE.isExist(mBookFullPath);
		FILE.delete(mDownloadInfo.filePathName);
		String chapPathName = PATH.getChapPathName(mBookID, mOpenBookChapID);
		if (isExistFile && FILE.isExist(chapPathName))
		{
			// Only the package whose range starts at the opened chapter finishes opening it; later
			// packages just add files.
			if (mStartChapID == mOpenBookChapID)
			{
				append(chapPathName);
			}
		}
		// A missing book file is fetched once. Its finish handler performs the append instead.
		if (!isExistFile && mHeaderHttpChannel == null)
		{
			headerDownload();
		}
		// With range 0 to 29 and entries for 1-based chapters 1 to 10, mNextStartChapId becomes 9.
		// Since 9 is below 29 and no "end" was seen, the next package is requested.
		if (!isPackDownLoadEnd && (mNextStartChapId < mEndChapID) && isPackDownSuccess)
		{
			Ebk3ResourceManager.getInstance().startNextPackage(this);
		} else
		{
			String pathName = PATH.getPACKPathName(mBookID, mOpenBookChapID);
			Ebk3ResourceManager.getInstance().forgetTask(pathName);

		}
	}

	/**
	 * The chapter argument only gates the call. An empty or null value skips it, and the opened
	 * chapter's own path is always the one passed on.
	 */
	private synchronized void append(String chapPathName)
	{
		if (chapPathName != null && !chapPathName.equals("") && isOpen)
		{
			String bookPathName = mBookFullPath;
			String chapTemp = PATH.getChapPathName(mBookID, mOpenBookChapID);

			Ebk3ResourceManager.getInstance().finishPackageDownload(bookPathName, chapTemp, mBookID, mOpenBookChapID);
		}
	}

	private void headerDownload()
	{
		String url = URL.URL_HEADER_DOWNLOAD + mBookID;
		String urlDestorage = null;
		urlDestorage = URL.appendURLParam(url);
		mHeaderHttpChannel = new HttpChannel();
		mHeaderHttpChannel.setRequestTag(String.valueOf(mStartChapID));
		mHeaderHttpChannel.setListener(new HttpChannelListener()
		{
			@Override
			public void onHttpEvent(final HttpRequestTask task, int msgType, Object obj)
			{
				// 0 reports a failed request, 7 a finished download
				switch (msgType)
				{
				// The chapter is appended only when both the chapter file and the book file exist.
				// A failed append is reported for reportable files unless the error code is 205,
				// and append runs whether or not the write worked.
				case 7:
				{
					String chapPathName = PATH.getChapPathName(mBookID, mOpenBookChapID);

					boolean isSuccess = FILE.isExist(chapPathName);
					isExistFile = FILE.isExist(mBookFullPath);
					boolean writeOK = false;
					if (isSuccess && isExistFile)
					{
						ZLError code = new ZLError();
						writeOK = core.appendChapFile(mBookFullPath, chapPathName, mBookID, code);
						if (ReportFileChecker.isReportableFile(mBookFullPath))
						{
							if (!writeOK)
							{
								if (code.code != 205)
								{
									ArrayMap<String, String> map = new ArrayMap<>();

									map.put("book_id", mBookID + "");
									map.put("bookPath", mBookFullPath);
									// Reports the ".error" copy of the chapter when one exists.
									map.put("chapPath", FILE.isExist(chapPathName + ".error") ? chapPathName
											+ ".error" : chapPathName);
									map.put("scene_reason_code", code.code + "");
									map.put("error_msg", "on PackageDownload.headerDownload::" + code.toString());
									map.put("scene_reason", "5");
									ReportManager.report(ReportField.OPEN_BOOK, map);
								}
							}
						}

						append(isSuccess ? chapPathName : "");
					}
				}
					// Clearing the channel after a finish lets a later onFinish start another
					// book-file request.
					mHeaderHttpChannel = null;
					break;

				case 0:
					// Failure marks the package as failed, removes invalid packages, and runs
					// onError, which forgets the task and posts message 119.
					isPackDownSuccess = false;
					Ebk3ResourceManager.getInstance().removeInvalidPackage();
					onError();
					mHeaderHttpChannel = null;
					break;
				}
			}
		});
		mHeaderHttpChannel.downloadFile(urlDestorage, mBookFullPath);

	}

	public int getBookID()
	{
		return mBookID;
	}

	public int getOpenBookChapID()
	{
		return mOpenBookChapID;
	}

	public String getDownURLSite()
	{
		return mDownURLSite;
	}

	public int getNextStartChapId()
	{
		return mNextStartChapId;
	}

	public int getStartChapID()
	{
		return mStartChapID;
	}

	public int getEndChapID()
	{
		return mEndChapID;
	}

	public String getBookFullPath()
	{
		return mBookFullPath;
	}

	/**
	 * Returns true only when no I/O error occurs and at least one entry of this book is written.
	 * Entries named "end" set isPackDownLoadEnd, and other books' entries are skipped. Names are
	 * parsed as "<bookId>_<chap>.cap" with a 1-based chapter, so "123_5.cap" becomes chapter id 4
	 * of book 123.
	 */
	public boolean unzip(String filePath, String saveFolder, int bookID)
	{
		boolean successUnzip = false;
		String fileName = null;
		byte[] data = new byte[BUF_SIZE];
		int readLen = 0;
		try
		{
			File f = new File(filePath);
			InputStream is = new FileInputStream(f);
			ZipInputStream zis = new ZipInputStream(is);

			successUnzip = true;
			boolean unzipSome = false;
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null)
			{
				fileName = entry.getName();
				if (fileName.equalsIgnoreCase("end"))
				{
					isPackDownLoadEnd = true;
					continue;
				}
				if (!saveFolder.endsWith("/"))
				{
					saveFolder = saveFolder + File.separator;
				}

				String[] fileSort = fileName.split("_");
				// A name not in this form throws, and the outer catch turns that into a false
				// result.
				int downloadBookID = Integer.parseInt(fileSort[0]);
				if (downloadBookID != bookID)
				{
					continue;
				}
				String downLoadchapIDText = fileSort[1].substring(0, fileSort[1].indexOf(".cap"));
				int downLoadchapID = Integer.parseInt(downLoadchapIDText) - 1;
				if (downLoadchapID >= mNextStartChapId)
				{
					mNextStartChapId = downLoadchapID;
				}
				String chapPathTmp = PATH.getChapPathName(downloadBookID, downLoadchapID);
				LOG.I("LOG", "UNZIP" + " chapPathTmp:" + chapPathTmp + " isPackDownLoadEnd:" + isPackDownLoadEnd);
				File file = null;
				try
				{
					file = new File(chapPathTmp);

					if (entry.isDirectory())
					{
						if (!file.exists())
						{
							if (!file.mkdirs())
							{
								LOG.E("LOG", "unzipFile mkDirs Fail");
							}
						}
					} else
					{
						if (!file.exists())
						{
							file.getParentFile().mkdirs();
							file.createNewFile();
						}
						FileOutputStream fos = new FileOutputStream(file);
						while ((readLen = zis.read(data, 0, BUF_SIZE)) != -1)
						{
							fos.write(data, 0, readLen);
						}
						fos.close();
					}
					unzipSome = true;
				} catch (IOException e)
				{
					LOG.E("log", e.getMessage());
					if (file != null && file.exists())
					{
						file.delete();
					}
					successUnzip = false;
					break;
				}
			}
			zis.close();
			is.close();
			// An archive holding only "end" writes nothing, so the result is false even though
			// isPackDownLoadEnd is set.
			if (!successUnzip || !unzipSome)
			{
				successUnzip = false;
			}
		} catch (Exception e)
		{
			LOG.E("log", e.getMessage());
			successUnzip = false;
		}
		return successUnzip;
	}

	public void downloadClose()
	{
		isOpen = false;
	}

	@Override
	public void setURL(String url)
	{
		// The URL is passed through InternalBookManager with this book's id before it is stored.
		url = InternalBookManager.getInstance().appendInternalSrc(url, mBookID);
		super.setURL(url);
	}

	public boolean isOpen()
	{
		return isOpen;
	}
}
