/*
 * Wraps one Download created in the constructor and forwards each call to it, so callers use the
 * wrapper's methods instead of reaching the task. The public downloadInfo field refers to the info
 * object the download held when it was constructed. The error, receive and finish handlers let a
 * caller pass those events on to the wrapped task.
 */
package com.torbedor.iReader.core.download;

import com.android.internal.util.Predicate;

import java.util.HashMap;

public class DownloadWrapper {

    private Download download;

    public DOWNLOAD_INFO downloadInfo;

    public DownloadWrapper() {
        download = new Download();
        downloadInfo = download.mDownloadInfo;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Empty hooks that a subclass may override; nothing in the wrapper calls them.
     */
    public void onPrepare() {
    }

    protected void onRelease() {
    }

    protected void handleError() {
        download.onError();
    }

    protected void handleRecv() {
        download.onRecv();
    }

    protected void handleFinish() {
        download.onFinish();
    }

    /**
     * Always passes true for the last init flag; initTaskEx lets the caller choose that flag.
     */
    public void initTask(String name, String url, int downloadDataType, boolean isPreDownload) {
        download.init(name, url, downloadDataType, isPreDownload, true);
    }

    public void initWithInfo(DOWNLOAD_INFO info) {
        download.init(info);
    }

    public void initTaskEx(String name, String url, int downloadDataType, boolean isPreDownload,
            boolean setCookie) {
        download.init(name, url, downloadDataType, isPreDownload, setCookie);
    }

    public void setStatus(int status) {
        download.setDownloadStatus(status);
    }

    public void setParams(HashMap<String, Object> set) {
        download.setParamsMap(set);
    }

    public Object getParam(String key) {
        return download.getParamByKey(key);
    }

    public void startDownload() {
        download.start();
    }

    public void restartDownload() {
        download.reStart();
    }

    public void setUrl(String url) {
        download.setURL(url);
    }

    public void pauseDownload() {
        download.pause();
    }

    public void waitDownload() {
        download.waiting();
    }

    /**
     * Calls Download.cancel, while cancelDownload calls the separate Download.cancelDownload.
     */
    public void cancelTask() {
        download.cancel();
    }

    public void cancelDownload() {
        download.cancelDownload();
    }
}
