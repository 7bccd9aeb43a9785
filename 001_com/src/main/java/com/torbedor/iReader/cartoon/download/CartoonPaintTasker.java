/*
 * Drives the download of one cartoon paint and reports its progress to CartoonPaintTaskQueue. If
 * the tasker holds a direct paint URL, startDownload fetches it through the inner PaintDownload
 * into the paint path. Otherwise it builds a PaintDownloadRequest and submits it through
 * CartoonDownloadManager, with a listener bound to this tasker. PaintDownload's callbacks turn
 * each state change, progress step, error and finish into the matching queue call. A finished
 * paint with no decrypted copy yet is handed to CartoonPaintFetcher.
 */
package com.torbedor.iReader.cartoon.download;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.CartoonPaintFetcher;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.CartoonRecordUpdater;
import com.torbedor.iReader.cartoon.paint.PaintDownloadRequest;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.core.drm.DrmFilePath;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringHelper;

public class CartoonPaintTasker {
	private CartoonPaintDownloadTask downloadTask;

	public String cartoonId;
	public int paintId;
	public String paintTitle;
	public String paintAuthor;
	protected String baseUrl;
	protected String extraParam;
	boolean autoRetry;
	public void setAutoRetry(boolean ar){
		autoRetry = ar;
	}
	/**
	 * The download URL is left empty here, so startDownload takes the request path through
	 * CartoonDownloadManager.
	 */
	protected CartoonPaintTasker(String cartoonId, int paintId, String baseUrl, String extraParam) {
		super();
		this.cartoonId = cartoonId;
		this.paintId = paintId;
		this.baseUrl = baseUrl;
		this.extraParam = extraParam;
		paintDownload = new PaintDownload();
		paintDownload.init("", PATH.getPaintPath(this.cartoonId,
				String.valueOf(this.paintId)), 0, true);
		autoRetry = false;
	}

	/**
	 * The direct paint URL gets the common URL parameters appended, and startDownload then
	 * downloads it straight to the paint path.
	 */
	protected CartoonPaintTasker(String cartoonId, int paintId, String paintUrl) {
		super();
		this.cartoonId = cartoonId;
		this.paintId = paintId;
		this.baseUrl = "";
		paintDownload = new PaintDownload();
        paintDownload.init(
                URL.appendURLParam(paintUrl),
                PATH.getPaintPath(this.cartoonId, String.valueOf(this.paintId)), 0, true);
		autoRetry = false;

    }

	/**
	 * The returned info's mDownloadURL decides which branch startDownload takes.
	 */
	public DOWNLOAD_INFO getDownloadInfo() {
        return paintDownload == null? null : paintDownload.mDownloadInfo;
    }

	private PaintDownload paintDownload;

	// init of download tasks
	protected void startDownload() {
		if (!StringHelper.isEmpty(paintDownload.mDownloadInfo.mDownloadURL)) {
			downloadIfNeeded(
					PATH.getPaintPath(cartoonId, String.valueOf(paintId)),
					paintDownload.mDownloadInfo.mDownloadURL);
		} else {

			String headpath = PATH.getCartoonPaintHeadPath(cartoonId,String.valueOf(paintId));
			String path = PATH.getPaintPath(cartoonId, String.valueOf(paintId));
			PaintDownloadRequest pdreq = new PaintDownloadRequest(cartoonId, paintId, 0,
					path, 11, headpath);
			downloadTask = new CartoonPaintDownloadTask(baseUrl, pdreq);
			downloadTask.setExtraParam(extraParam);

			// The task is registered and given its listener before its request is submitted, so
			// the listener is in place when the request is handed over.
			CartoonDownloadManager.getInstance().addTask(downloadTask);
			downloadTask.setListener(taskListener);
			CartoonDownloadManager.getInstance().submitRequest(downloadTask.getRequest());
		}
	}
	public void markWaiting(){
		if(paintDownload!=null){
			paintDownload.waiting();
		}
	}
	// finish task
	protected void cancelDownload2() {
		if (downloadTask != null) {
			downloadTask.cancel();
		}
		if(paintDownload!=null){
			paintDownload.cancel();
		}
	}
	protected void pauseDownload() {
		if(paintDownload!=null){
			paintDownload.pause();
		}
	}
	/**
	 * Created during construction with a reference to this tasker, and attached to each
	 * CartoonPaintDownloadTask in startDownload.
	 */
	private PaintTaskListener taskListener = new PaintTaskListenerImpl(CartoonPaintTasker.this);

	/**
	 * Each override runs the base behaviour first, then reports to CartoonPaintTaskQueue through
	 * the tasker's methods.
	 */
	private class PaintDownload extends Download{

		@Override
		protected void onError() {
			super.onError();
			reportError();
		}

		@Override
		protected void onFinish() {
			super.onFinish();
			onDownloadFinished();
		}

		@Override
		protected void onRecv() {
			super.onRecv();
			onProgressUpdate();
		}

		@Override
		public void start() {
			// If super.start throws, the exception is only logged and no state change is reported.
			try {
				super.start();
				notifyStateChanged();
			} catch (Exception e) {
				LOG.e(e);
			}
		}

		@Override
		public void pause() {
			super.pause();
			notifyStateChanged();
		}

		@Override
		public void save() {
			super.save();
			// After saving, the paint's record is updated with the book name from its head file,
			// but only when that head can be loaded.
			String cartoonHeadPath = PATH.getCartoonPaintHeadPath(
					cartoonId,
					String.valueOf(paintId));
			CartoonPaintHead mPaintHead = CartoonDownloadManager.getInstance().getPaintHead(
					cartoonHeadPath);
			if (mPaintHead != null) {
				CartoonRecordUpdater.updateRecord(cartoonId,
								paintId, 1, mPaintHead.mBookName);
			}
		}

		@Override
		public void waiting() {
			super.waiting();
			notifyStateChanged();
		}

		@Override
		public void cancel() {
			super.cancel();
			notifyStateChanged();
		}

		@Override
		public void cancelDownload() {
			super.cancelDownload();
			notifyStateChanged();
		}
	}
	// Error
	final void reportError() {
		CartoonPaintTaskQueue.getInstance().onTaskError(this);
	}

	final void downloadIfNeeded(String paintPath, String urlStr) {
		// sanity check
		if (StringHelper.isEmpty(urlStr)) {
			reportError();
			return;
		}
		// downloaded
		if (FILE.isExist(paintPath)) {
			onDownloadFinished();
			return;
		}
		if(paintDownload!=null){
			paintDownload.setURL(urlStr);
			paintDownload.start();
		}
	}

	private void notifyStateChanged() {
		CartoonPaintTaskQueue.getInstance().onTaskStateChanged(this);
	}

	// Download Listener interfaces
	private void onDownloadFinished() {
		// The queue learns of the finish before any signature check starts.
		CartoonPaintTaskQueue.getInstance().onTaskFinish(this);
		//是否已解密，已解密则不执行签名验证动作
		if(!FILE.isExist(DrmFilePath.getDecryptedPath(Integer.parseInt(cartoonId), paintId))){
			new CartoonPaintFetcher(cartoonId, paintId, false,new CartoonPaintFetcher.CartoonPaintFetchListener()).fetch();
		}
		
	}

	private void onProgressUpdate() {
		// getDownloadInfo is non-null here because both constructors create paintDownload.
		LOG.I("1Tasker", " Status:" + getDownloadInfo().downloadStatus
				+" PaintId:" + paintId);
		CartoonPaintTaskQueue.getInstance().onTaskProgress(this);
	}

}
