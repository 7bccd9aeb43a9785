/*
 * Downloads a zip of chapter files for ChapZipCacheManager, extracts each entry to the chapter
 * path derived from its name, then removes itself from the manager and starts the next zip. On
 * error the removal happens at once and startNextZip is posted to the application handler; on
 * finish, unzipping, removal and the next start all run directly inside onFinish.
 */
package com.torbedor.iReader.core.ebk3;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ChapCacheZipDownload extends Download {
	public static final int BUF_SIZE = 8192;

	public ChapCacheZipDownload() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	@Override
	public void init(String url, String fileName, int tryTime, boolean bContinue) {
		super.init(url, fileName, tryTime, bContinue);
		FILE.delete(fileName);
	}

	@Override
	protected void onError() {
		// 移除task
		super.onError();
		ChapZipCacheManager.getInstance().removeZipDownload(mDownloadInfo.filePathName);
		IreaderApplication.getInstance().getHandler().post(new Runnable() {
			{
				if (Boolean.FALSE) {
					System.out.println(Predicate.class);
				}
			}

			@Override
			public void run() {
				ChapZipCacheManager.getInstance().startNextZip();
			}
		});
	}

	@Override
	protected void onFinish() {
		// 移除Task，加载下一个
		super.onFinish();
		unzip(mDownloadInfo.filePathName, PATH.getChapDir());
		ChapZipCacheManager.getInstance().removeZipDownload(mDownloadInfo.filePathName);
		ChapZipCacheManager.getInstance().startNextZip();
	}

	/**
	 * Entry names must look like bookId_chapterNumber.cap; for example 123_4.cap is written to
	 * PATH.getChapPathName(123, 3), since the number becomes a zero-based index. Returns true only
	 * if the end of the archive was reached and at least one entry was handled, so an empty zip
	 * returns false.
	 */
	public boolean unzip(String zipFileName, String chapDir) {
		boolean bResult = false;
		boolean anyFileProcessed = false;
		InputStream in = null;
		ZipInputStream zin = null;
		byte[] buf = new byte[BUF_SIZE];
		try {
			File f = new File(zipFileName);
			in = new FileInputStream(f);
			zin = new ZipInputStream(in);
			while (true) {
				ZipEntry ze = zin.getNextEntry();
				if (ze == null) {
					bResult = true;
					break;
				}
				String entryName = ze.getName();
				if (!chapDir.endsWith("/"))
					chapDir = chapDir + File.separator;
				String[] splits = entryName.split("_");
				// A name without an underscore or .cap, or with non-numeric parts, throws here;
				// the outer catch then ends the whole extraction with false.
				entryName = PATH.getChapPathName(Integer.parseInt(splits[0]), Integer.parseInt(splits[1].substring(0, splits[1].indexOf(".cap"))) - 1);
				try {
					File file = new File(entryName);
					if (ze.isDirectory()) {
						if (!file.exists()) {
							if (!file.mkdirs())
								LOG.E("LOG", "unzipFile mkDirs Fail");
						}
					} else {
						if (!file.exists()) {
							file.getParentFile().mkdirs();
							file.createNewFile();
						}
						FileOutputStream fileOut = new FileOutputStream(file);
						int numRead = 0;
						while ((numRead = zin.read(buf, 0, BUF_SIZE)) != -1) {
							fileOut.write(buf, 0, numRead);
						}
						fileOut.close();
					}
					anyFileProcessed = true;
				} catch (IOException ioex) {
					LOG.E("log", ioex.getMessage());
					bResult = false;
					File file = new File(entryName);
					if (file != null && file.exists()) {
						file.delete();
					}
					break;
				}
			}
			zin.close();
			in.close();
		} catch (Exception e) {
			LOG.E("log", e.getMessage());
			bResult = false;
		}

		if (!bResult || !anyFileProcessed)
			return false;
		else
			return true;
	}
}
