/*
 * Runs a single header download for a cartoon page, identified by its header path in pageInfo.key.
 * start either asks FeeManager to request the header url when a baseUrl is set, or downloads
 * directly. The url comes back through complete, which downloads or fails. Downloads are written
 * to the path plus ".th" and renamed on success. Each outcome is reported to the listener with
 * code 1 (header on disk), 2 (failed) or 3 (cancelled) and wakes the optional WaitState; the
 * listener must be set first, which CartoonHeadManager.addTask does.
 */
package com.torbedor.iReader.cartoon.download;

import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.CartoonHeadManager.HeadTask;
import com.torbedor.iReader.cartoon.CartoonUtils;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;

import java.io.File;

public class CartoonHeadTask {
    private HttpChannel channel;
    private DownloadListener listener;
    private CartoonPageTask.WaitState waiter;
    protected HeadTask pageInfo;

    private String url;
    private String baseUrl;
    private static final String TEMP_SUFFIX = ".th";

    public CartoonHeadTask(String baseUrl, HeadTask pageInfo) {
        this.baseUrl = baseUrl;
        this.pageInfo = pageInfo;
    }

    public String getPath() {
        return pageInfo.key;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setWaiter(CartoonPageTask.WaitState waitState) {
        this.waiter = waitState;
    }

    protected void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Wakes the waiter with failure and reports code 3 even if nothing was downloading; the
     * listener must already be set.
     */
    protected void cancel() {
        if (this.channel != null) {
            this.channel.cancel();
        }
        FILE.deleteFileSafe(new File(this.getPath() + TEMP_SUFFIX));
        notifyWaiter(false);
        listener.onTaskResult(3, pageInfo);
    }

    // start方法用于通知请求url任务
    protected void start() {
        // The task goes ahead when its paintId is flagged in pageIds or the header file is
        // missing. When the file exists and the id is not flagged, checkCached has already
        // reported code 1 and nothing more happens.
        if (CartoonHeadManager.getInstance().pageIds.contains(pageInfo.paintId) || checkCached()) {
            if (!TextUtils.isEmpty(baseUrl)) {
                if (CartoonUtils.isSpecialType(pageInfo.priority)) {
                    CartoonUtils.showOpeningFeeDialog(getPath());
                }

                // A bookId that is not a number leaves bId at 0, which selects save_assets=0.
                int bId = 0;
                try {
                    bId = Integer.parseInt(pageInfo.bookId);
                } catch (Exception e) {
                    LOG.e(e);
                }

                if (bId != 0 && FeeManager.isAutoOrderBook(bId)) {
                    // baseUrl is overwritten here, so a repeated start replaces the parameter
                    // instead of appending it.
                    baseUrl = URL.replaceUrlParam(baseUrl, "save_assets", "1");
                } else {
                    baseUrl = URL.replaceUrlParam(baseUrl, "save_assets", "0");
                }

                FeeManager.getInstance().startRequest(baseUrl, getPath(), pageInfo.priority);
            } else {
                download();
            }
        }
    }

    protected void complete(boolean isHeadLoaded) {
        if (isHeadLoaded) {
            download();
        } else {
            onFailed();
        }
    }

    /**
     * The return is inverted: true means the file is absent and work should continue; false means
     * the file exists and code 1 was already reported.
     */
    private boolean checkCached() {
        if (FILE.isExist(pageInfo.key)) {
            onCached(pageInfo.key);
            return false;
        }
        return true;
    }

    private void onCached(String filePath) {
        notifyWaiter(true);
        listener.onTaskResult(1, pageInfo);
    }

    private void onFailed() {
        notifyWaiter(false);
        listener.onTaskResult(2, pageInfo);
    }

    public void notifyWaiter(boolean result) {
        if (waiter != null) {
            synchronized (waiter) {
                waiter.done = true;
                waiter.succeeded = result;
                waiter.notifyAll();
            }
        }
    }

    // 下载漫画头文件
    private void download() {
        // The same gate is checked again because the file may have appeared between start and
        // complete.
        if (CartoonHeadManager.getInstance().pageIds.contains(pageInfo.paintId) || checkCached()) {
            if (TextUtils.isEmpty(url)) {
                onFailed();
                return;
            }
            // Once the id is removed, later calls rely only on the file check.
            CartoonHeadManager.getInstance().pageIds.remove(pageInfo.paintId);
            channel = new HttpChannel();
            channel.setListener(new HttpChannelListener() {
                @Override
                public void onHttpEvent(HttpRequestTask task, int what, Object msg) {
                    switch (what) {
                        // 数据已就绪
                        case 7:
                            if (FILE.isExist(getPath() + TEMP_SUFFIX)) {
                                // Renaming only after the data is ready keeps a partial file from
                                // being taken as cached by checkCached.
                                boolean succ = FILE.rename(getPath() + TEMP_SUFFIX, getPath());
                                if (succ) {
                                    onCached(getPath());
                                } else {
                                    onFailed();
                                }
                            }
                            break;
                        // 出错
                        case 0:
                            onFailed();
                            break;
                        default:
                            break;
                    }
                }
            });
            channel.download(url, getPath() + TEMP_SUFFIX);
        }
    }
}
