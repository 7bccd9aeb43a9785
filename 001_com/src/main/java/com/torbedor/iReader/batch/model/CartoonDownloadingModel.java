/*
 * Builds the list of unfinished cartoon chapter downloads from the download manager's tasks.
 * Start, pause, restart and removal requests are forwarded to that manager. For each task it reads
 * the cartoon's chapter list file, cached per path in a local map so each file is parsed once per
 * call. It copies the cartoon and chapter names into the task and wraps it as a CartoonPaint with
 * the task's total size and status. The finished list is posted to the listener on the application
 * handler with type 28.
 */
package com.torbedor.iReader.batch.model;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cartoon.CartoonPaint;
import com.torbedor.iReader.cartoon.CartoonUtils;
import com.torbedor.iReader.cartoon.ParserPaints;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.cartoon.download.CartoonDownloadTask;
import com.torbedor.iReader.core.download.logic.DownloadTaskMigrator;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <pre>
 * 描述：漫画下载中列表的数据操作类
 * </pre>
 */
public class CartoonDownloadingModel extends DownloadingModel<CartoonPaint> {
    public static final String   TAG = "CartoonDownloadingModel";
    private IDownloadingListener listener;

    public CartoonDownloadingModel(IDownloadingListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadDownloadingList() {
        try {
            ArrayList<CartoonDownloadTask> tasks = CartoonDownloadManager.getInstance().getAllTasks();
            Map<String, ParserPaints> map = new HashMap<>();
            final List<CartoonPaint> downloadingPaints = new ArrayList<>();
            for (CartoonDownloadTask entry : tasks) {
                // The list file path doubles as the cache key, so tasks of the same cartoon share
                // one parsed list.
                String key = DownloadTaskMigrator.getInstance().getPathProvider(28).getChapterListPath(entry.cartoonId);
                ParserPaints paints = map.get(key);
                if (paints == null) {
                    paints = CartoonUtils.parsePaints(CartoonUtils.readFileToString(key));
                    map.put(key, paints);
                }
                entry.cartoonName = paints.mCartoonName;
                // The chapter name is found by matching both cartoon id and paint id; with no
                // match, cartoonPath keeps the value the task already had.
                if (paints.getPaints() != null) {
                    for (CartoonPaint paint : paints.getPaints()) {
                        if (entry.cartoonId.equals(paint.mCartoonId) && entry.paintId == paint.mPaintId) {
                            entry.cartoonPath = paint.mPaintName;
                            break;
                        }
                    }
                }
                // The chapter name goes into the CartoonPaint's name slot, and the size is the
                // task's total file size.
                CartoonPaint p = new CartoonPaint(entry.cartoonId, entry.paintId, entry.cartoonPath,
                        entry.getDownloadInfo().fileTotalSize);
                p.downloadStatus = entry.getDownloadInfo().downloadStatus;
                p.mCartoonName = entry.cartoonName;
                downloadingPaints.add(p);
            }
            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoadDownloadingList(downloadingPaints, 28);
                }
            });
        } catch (Exception e) {
            // The failure callback is called directly on the current thread, unlike the success
            // callback, which is posted.
            LOG.e(e);
            listener.onLoadIngListFailed();
        }
    }

    @Override
    public boolean isNoRunningTasks() {
        // No running tasks is judged by a total size of zero.
        return CartoonDownloadManager.getInstance().getTotalSize() == 0;
    }

    @Override
    public int getNoneFinishTaskCount() {
        // Counts every task the manager holds.
        return CartoonDownloadManager.getInstance().getAllTasks().size();
    }

    @Override
    public void loadFee(CartoonPaint data) {

    }

    @Override
    public void onClearDownload(CartoonPaint entry) {
        // Removes the entry through deleteNextPaint, then calls startTask for the same cartoon.
        CartoonDownloadManager.getInstance().deleteNextPaint(entry.mCartoonId, entry.mPaintId);
        CartoonDownloadManager.getInstance().startTask(entry.mCartoonId);
    }

    @Override
    public void clearAllRunningTasks() {
        CartoonDownloadManager.getInstance().removeAllTasks();
    }

    @Override
    public void restartDownload(CartoonPaint entry) {
        CartoonDownloadManager.getInstance().startPaint(entry.mCartoonId, entry.mPaintId);
    }

    @Override
    public void stopDownload(CartoonPaint entry) {
        CartoonDownloadManager.getInstance().startPaint(entry.mCartoonId, entry.mPaintId);
    }

    @Override
    public void onStartAllTasks() {
        CartoonDownloadManager.getInstance().startTasks();
    }

    @Override
    public void onPauseAllTasks() {
        CartoonDownloadManager.getInstance().pauseAll();
    }

    /**
     * Does the same as clearAllRunningTasks: both call removeAllTasks.
     */
    public void saveEmptyTaskListToFile() {
        CartoonDownloadManager.getInstance().removeAllTasks();
    }
}
