/*
 * Wraps the download of one chapter (paint) of a cartoon. A PaintDownload writes the file at
 * PATH.getPaintPath and forwards its callbacks to the manager's send methods. A task with no
 * download URL first fetches the chapter's head through CartoonHeadManager. downloadListener then
 * takes the URL from the loaded head and starts the file download, while a task built with a URL
 * downloads directly. A file already on disk counts as finished, and finishing requests a DRM
 * token when the part file is missing.
 */
package com.torbedor.iReader.cartoon.download;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.CartoonDrmTask;
import com.torbedor.iReader.cartoon.CartoonHeadManager.HeadTask;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.CartoonUtils;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.core.drm.DrmFilePath;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;

public class CartoonDownloadTask {
    public String cartoonName;
    public int paintId;
    /**
     * Set only on the head path; it stays null for tasks built with a URL, which is why
     * stopDownload checks it.
     */
    private CartoonHeadTask downloadTask;
    private PaintDownload download;
    /**
     * Holds the head URL from the four-argument constructor, which is passed to the head task; it
     * stays null for the other constructor.
     */
    protected String downloadDir;
    protected String tag;
    public String cartoonId;
    public String cartoonPath;
    
    /**
     * When true, a loaded head is also handed to notifyHeadLoaded; it is false unless
     * setSaveOnFinish is called.
     */
    private boolean saveOnFinish;
    
    public void setSaveOnFinish(final boolean bSave) {
        saveOnFinish = bSave;
    }
    
    /**
     * The download gets an empty URL here, so startDownload takes the head path first.
     */
    protected CartoonDownloadTask(final String cartoonId, final int paintId, final String name, final String url) {
        this.cartoonId = cartoonId;
        this.paintId = paintId;
        this.tag = name;
        this.downloadDir = url;
        download = new PaintDownload();
        download.init("", PATH.getPaintPath(cartoonId, String.valueOf(paintId)), 0, true);
        saveOnFinish = false;
    }
    
    /**
     * The result of URL.appendURLParam becomes the download URL, so startDownload goes straight to
     * the file unless that result is empty.
     */
    protected CartoonDownloadTask(final String cartoonId, final int paintId, final String url) {
        this.cartoonId = cartoonId;
        this.paintId = paintId;
        this.tag = "";
        download = new PaintDownload();
        download.init(URL.appendURLParam(url), PATH.getPaintPath(cartoonId, String.valueOf(paintId)), 0, true);
        saveOnFinish = false;
    }
    
    public DOWNLOAD_INFO getDownloadInfo() {       
        return download == null ? null : download.mDownloadInfo;
    }
    
    protected void startDownload() {
        if (!StringUtil.isEmpty(download.mDownloadInfo.mDownloadURL)) {
            startWithUrl(PATH.getPaintPath(cartoonId, String.valueOf(paintId)),
                download.mDownloadInfo.mDownloadURL);
        } else {
            // The head step holds the queue's one download slot too, so a later pass of the queue
            // does not start this task again while its head is being fetched.
            download.setDownloadStatus(1);
        	String headPath = PATH.getCartoonPaintHeadPath(cartoonId, String.valueOf(paintId));
        	String path = PATH.getPaintPath(cartoonId, String.valueOf(paintId));
        	HeadTask task = new HeadTask(cartoonId, paintId, 0, path, 11, headPath);
            downloadTask = new CartoonHeadTask(tag, task);
            downloadTask.setUrl(downloadDir);
            CartoonHeadManager.getInstance().addTask(downloadTask);
            // The listener is set after addTask but before resumeTask starts the head task by its
            // path.
            downloadTask.setListener(downloadListener);
            CartoonHeadManager.getInstance().resumeTask(downloadTask.getPath());
        }
        
    }
    
    public void waitDownload() {
        if (download != null) {
            download.waiting();
        }
    }
    
    protected void stopDownload() {
        if (downloadTask != null) {
            downloadTask.cancel();
        }
        
        if (download != null) {
            download.cancel();
        }
    }
    
    protected void pauseDownload() {
        if (download != null) {
            download.pause();
        }
    }
    
    private DownloadListener downloadListener = new DownloadListener() {
        
        @Override
        public void onTaskResult(int taskState, HeadTask taskExt) {
        	HeadTask headTask = taskExt;
        	// This listener stands in for the head manager's, so it drops the ended task there, as
        	// that one does, and a later head task for the path is added and started.
        	CartoonHeadManager.getInstance().removeTask(headTask.key);
        	switch (taskState) {
			// For state 1, the loaded head's mEpubURL becomes the download URL for the head task's
			// filePath. A head that fails to load is treated as an error.
			case 1:
				CartoonPaintHead head = CartoonHeadManager.getInstance().loadHead(headTask.key);
				if (head == null) {
					onTaskError();
					break;
				}
				startWithUrl(headTask.filePath, head.mEpubURL);
				if (saveOnFinish) {
					// 保存图片信息
					CartoonHeadManager.getInstance().notifyHeadLoaded(headTask.priority, headTask, head);
				}
				break;
			case 2:
				onTaskError();
				break;
			// For state 3, the manager is asked to delete this paint from its queue with action 4,
			// which is not network-gated.
			case 3:
				CartoonDownloadManager.getInstance().deletePaint(cartoonId, headTask.paintId);
				break;
			default:
				break;
			}
        }
    };
    
    /**
     * Errors are reported through sendStartMessage, i.e. message 910004. A failed head step is left
     * paused, as a failed paint is, so the queue's retry goes on to the next chapter; the user's
     * retry starts it again.
     */
    private void onTaskError() {
        if (getDownloadInfo().downloadStatus == 1) download.setDownloadStatus(2);
        CartoonDownloadManager.getInstance().sendStartMessage(this);
    }
    
    /**
     * An empty URL reports an error. An existing file at filePath is reported as finished without
     * downloading anything.
     */
    private void startWithUrl(String filePath, String url) {
        if (StringUtil.isEmpty(url)) {
            onTaskError();
            return;
        }
        
        if (FILE.isExist(filePath)) {
            onTaskFinished();
            return;
        }
        
        if (download != null) {
            download.setURL(url);
            download.start();
        }
    }
    
    /**
     * Status changes from start, pause, waiting, cancel and cancelDownload are sent as code 910006
     * through sendErrorMessage.
     */
    private void notifyChanged() {
        CartoonDownloadManager.getInstance().sendErrorMessage(this);
    }
    
    /**
     * Sends code 910003 through sendProgressMessage. Integer.parseInt needs a numeric cartoonId;
     * any other id throws NumberFormatException.
     */
    private void onTaskFinished() {
        CartoonDownloadManager.getInstance().sendProgressMessage(this);
        if (!FILE.isExist(DrmFilePath.getZyesnPartFile(Integer.parseInt(cartoonId), paintId))) {
            CartoonDrmTask drmTask = new CartoonDrmTask(cartoonId, paintId, false, new CartoonDrmTask.DrmSyncState());
            drmTask.requestDrmToken();
        }
    }
    
    /**
     * Each onRecv logs the status and sends code 910005 through sendFinishMessage.
     */
    private void onTaskProgress() {
        LOG.I("1Tasker", " Status:" + getDownloadInfo().downloadStatus + " PaintId:" + paintId);
        CartoonDownloadManager.getInstance().sendFinishMessage(this);
    }
    
    private class PaintDownload extends Download {
        
        @Override
        protected void onError() {
            super.onError();
            CartoonDownloadTask.this.onTaskError();
        }
        
        @Override
        protected void onFinish() {
            super.onFinish();
            CartoonDownloadTask.this.onTaskFinished();
        }
        
        @Override
        protected void onRecv() {
            super.onRecv();
            CartoonDownloadTask.this.onTaskProgress();
        }
        
        @Override
        public void start() {
            // An exception from the base start is logged and swallowed, and notifyChanged is then
            // skipped.
            try {
				super.start();
				CartoonDownloadTask.this.notifyChanged();
			} catch (Exception e) {
				LOG.e(e);
			}         
        }
        
        @Override
        public void pause() {
            super.pause();
            CartoonDownloadTask.this.notifyChanged();
        }
        
        @Override
        public void save() {
            super.save();
            String headPath = PATH.getCartoonPaintHeadPath(cartoonId, String.valueOf(paintId));
            CartoonPaintHead head = CartoonHeadManager.getInstance().loadHead(headPath);
            if (head != null) {
                CartoonUtils.updateOrCreateBook(cartoonId, paintId, 1, head.mBookName);
            }
        }
        
        @Override
        public void waiting() {
            super.waiting();
            CartoonDownloadTask.this.notifyChanged();
        }
        
        @Override
        public void cancel() {
            super.cancel();
            CartoonDownloadTask.this.notifyChanged();
        }
        
        @Override
        public void cancelDownload() {
            super.cancelDownload();
            CartoonDownloadTask.this.notifyChanged();
        }
        
    }
    
}
