/*
 * Downloads a serialized EPUB book and mirrors its progress and completion into the book's
 * database record and into app messages. start sends a first progress message at once, and
 * onFileTotalSize stores the total size on the record. onFinish marks the record done, notifies
 * listeners and sends completion messages. Pause, cancel, error, a missing record, and a finish
 * without a pending cloud-sync task each schedule the EPUB cache helper's next waiting task on the
 * UI thread, so queued downloads advance one after another.
 */
package com.torbedor.iReader.core.serializedEpub;

import android.os.Bundle;
import android.os.Message;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.read.Book.BookItem;

import app.readorder.ReadOrderManager;

import java.util.Iterator;

public final class SerializedEpubDownload extends Download {
	/**
	 * When true, onError also sends message 120 and onFinish also sends message 123, both for the
	 * same path.
	 */
	private boolean mShowToast = false;

	public SerializedEpubDownload(boolean showToast) {
		mShowToast = showToast;
		setRecvBufSize(4096);
	}

	@Override
	protected void onError() {
		// Pausing first also queues the next waiting task before the error messages are sent.
		pause();
		APP.sendMessage(124, mDownloadInfo.filePathName);
		if (mShowToast)
			APP.sendMessage(120, mDownloadInfo.filePathName);
		super.onError();
	}

	@Override
	public void start() {
		super.start();
		BaseAccountLogin.checkLoginState();
		onRecv();
	}
	
	@Override
	protected void onFileTotalSize() {
		BookItem bookItem = DBAdapter.getInstance().queryBook(mDownloadInfo.filePathName);
		if (bookItem != null) {
			bookItem.mDownTotalSize = mDownloadInfo.fileTotalSize;
			DBAdapter.getInstance().updateBook(bookItem);
		}
	}
	
	@Override
	protected void onRecv() {
		super.onRecv();
		recvSize();
	}
	
	/**
	 * Posts message 121 carrying the whole download info and a fromSerializedEpub flag of 1.
	 * Nothing is sent when no book record exists for the path.
	 */
	private void recvSize()
	{
		BookItem bookItem = DBAdapter.getInstance().queryBook(mDownloadInfo.filePathName); 
		if (bookItem == null)
			return;
		Message msg = new Message();
		msg.what = 121;
		Bundle bundleData = new Bundle();
		bundleData.putSerializable("downloadInfo", mDownloadInfo);
		bundleData.putInt("fromSerializedEpub", 1);
		msg.setData(bundleData);
		APP.sendMessage(msg);
	}

	@Override
	protected void onFinish() {
		mDownloadInfo.downloadStatus = Download.STATUS_FINISH;
		// The task is dropped from the cache helper before the record is read, so this happens
		// even when no record exists.
		ReadOrderManager.getInstance().getEpubCacheHelper().forgetTask(mDownloadInfo.filePathName);
		//更新数据库
		BookItem bookItem = DBAdapter.getInstance().queryBook(mDownloadInfo.filePathName); 
		// Without a record, nothing is updated and only the next waiting task is started.
		if (bookItem == null)
		{
			// Message 120 is sent here whether or not mShowToast is set.
			APP.sendMessage(120, mDownloadInfo.filePathName);
			IreaderApplication.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ReadOrderManager.getInstance().getEpubCacheHelper().startNextWaitingTask();
				}
			});
			return;
		}
		bookItem.mDownStatus = 0;
		DBAdapter.getInstance().updateBook(bookItem);
		if (mDownloadListenerList != null)
		{
			DownloadListener listener;
			Iterator<DownloadListener> iterator= mDownloadListenerList.iterator();
			while (iterator.hasNext())
			{
				listener = iterator.next();
		    	listener.onFinish2();
		    }
		}
		APP.sendMessage(122, mDownloadInfo.filePathName);
		if (mShowToast)
			APP.sendMessage(123, mDownloadInfo.filePathName);
		// For a cloud-sync download whose temporary task is still registered, that task is
		// finished instead of starting the next waiting task.
		if (mIsDownloadSyncBook && DownloadManager.getInstance().getTask(mCloudTmpPath) != null)
		{
			DownloadManager.getInstance().getTask(mCloudTmpPath).finish();
		}
		else
		{
			IreaderApplication.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ReadOrderManager.getInstance().getEpubCacheHelper().startNextWaitingTask();
				}
			});
		}
	}
	
	@Override
	public void pause() {
		super.pause();
		IreaderApplication.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ReadOrderManager.getInstance().getEpubCacheHelper().startNextWaitingTask();
			}
		});
	}
	
	@Override
	public void cancel() {
		// Cancelling goes through pause, so it also schedules the next waiting task.
		pause();
	}
}
