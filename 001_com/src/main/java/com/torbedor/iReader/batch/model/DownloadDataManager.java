/*
 * Keeps the selection state of a batch-download chapter list and the running totals shown for it:
 * how many items are selected, how many of those are not yet owned, and their summed file size.
 * Each item carries a check status of 0 (unselected), 1 (selected) or 2 (disabled, skipped by
 * every recount). checkAll and check rebuild the totals from the whole list, while the single-item
 * update methods move them one item at a time through adjustSelectionCounters. On resume, download
 * and queue state is re-read from the audio and comic download managers, and updateTimeStamp
 * rewrites a saved comic chapter list on the thread pool.
 */
package com.torbedor.iReader.batch.model;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cartoon.CartoonPaint;
import com.torbedor.iReader.cartoon.ParserPaints;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.cartoon.CartoonPaintListThread;
import com.torbedor.iReader.cartoon.CartoonUtils;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.core.download.logic.DownloadTask;
import com.torbedor.iReader.core.download.logic.DownloadTaskMigrator;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.voice.entity.ChapterBean;

import java.util.ArrayList;
import java.util.List;

public class DownloadDataManager<T extends DownloadData> {
    public static final String            TAG = DownloadDataManager.class.getSimpleName();
    /**
     * Items are matched to tasks and ids through checkEquals, and are split into pages of 30 by
     * checkAll and getCheckedStatus.
     */
    private             List<T>           chapterList;
    /**
     * These three totals cover selected, non-disabled items; checkAll and check rebuild them,
     * adjustSelectionCounters moves them by one item, and the setters overwrite them.
     */
    public              int               mSelectCount        = 0;
    public              int               mNeedBuyCount       = 0;
    public              long              mSelectStorageSpace = 0;
    /**
     * 上次更新过时间戳的漫画章节列表 key
     */
    private             String paintListKey;

    /**
     * A non-null list is kept by reference, so status changes made here are seen by whoever else
     * holds that list; a null list becomes an empty one.
     */
    public DownloadDataManager(List<T> list) {
        if (list != null) {
            chapterList = list;
        } else {
            chapterList = new ArrayList<>();
        }
    }

    public List<T> getChapterList() {
        return chapterList;
    }

    /**
     * Sets every enabled item on the chosen page to the given state, then recounts the totals over
     * the whole list so selections on other pages still count. With 70 chapters, position 3 covers
     * indexes 60 to 69 and position 0 covers all 70.
     */
    public void checkAll(int position, boolean checked) {
        mSelectCount = 0;
        mNeedBuyCount = 0;
        mSelectStorageSpace = 0;
        int fromPos = 0;
        int toPos = 0;
        // position 为 0 表示全部，否则按每页 30 章取范围
        if (position == 0) {
            fromPos = 0;
            toPos = chapterList.size();
        } else {
            fromPos = (position - 1) * 30;
            toPos = Math.min(chapterList.size(), position * 30);
        }
        // The whole list is walked, not just the page, because the totals cover all pages.
        for (int i = 0; i < chapterList.size(); i++) {
            DownloadData downloadData = chapterList.get(i);
            // Disabled items keep their status and are never counted, even when they fall on the
            // chosen page.
            if (downloadData.getCheckedStatus() == 2) {
                continue;
            }
            if (i >= fromPos && i < toPos) {
                downloadData.mCheckStatus = checked ? 1 : 0;
            }
            if (downloadData.mCheckStatus == 1) {
                mSelectCount++;
                // A size that StringUtil.isEmptyNull reports empty counts as 0; a non-numeric size
                // makes Long.parseLong throw out of this method.
                mSelectStorageSpace += StringUtil.isEmptyNull(downloadData.getFileSize()) ? 0 : Long.parseLong(downloadData.getFileSize());
                if (!isAssetData((T) downloadData)) {
                    mNeedBuyCount++;
                }
            }
        }
    }

    /*
     * 统计已选中章节的数量、待购买数量和占用空间
     */
    public void check() {
        // Recounts the same way as checkAll but changes no item's status.
        mSelectCount = 0;
        mNeedBuyCount = 0;
        mSelectStorageSpace = 0;
        for (int i = 0; i < chapterList.size(); i++) {
            DownloadData downloadData = chapterList.get(i);
            if (downloadData.getCheckedStatus() == 2) {
                continue;
            }
            if (downloadData.mCheckStatus == 1) {
                mSelectCount++;
                mSelectStorageSpace += StringUtil.isEmptyNull(downloadData.getFileSize()) ? 0 : Long.parseLong(downloadData.getFileSize());
                if (!isAssetData((T) downloadData)) {
                    mNeedBuyCount++;
                }
            }
        }
    }

    /**
     * Gives the page checkbox state: 2 when the page has no enabled item, 1 when every enabled
     * item is selected, else 0. With 45 chapters, position 2 scans indexes 30 to 44; position 3
     * gives fromPos 60 above toPos 45, so the loop never runs and the result is 2.
     */
    public int getCheckedStatus(int position) {
        boolean allEnable = false;
        boolean allDisabled = true;
        int fromPos = 0;
        int toPos = 0;
        if (position == 0) {
            fromPos = 0;
            toPos = chapterList.size();
        } else {
            fromPos = (position - 1) * 30;
            toPos = Math.min(chapterList.size(), position * 30);
        }
        for (int i = fromPos; i < toPos; i++) {
            DownloadData downloadData = chapterList.get(i);
            if (downloadData.getCheckedStatus() != 2) {
                allDisabled = false;
                allEnable = true;
                // The first enabled item that is not selected settles the answer as 0, so the scan
                // stops there.
                if (downloadData.getCheckedStatus() != 1) {
                    allEnable = false;
                    break;
                }
            }
        }
        if (allDisabled) {
            return 2;
        }
        if (allEnable) {
            return 1;
        } else {
            return 0;
        }
    }

    public void updateAsset(List<Integer> assetId) {
        //按已购章节 id 更新购买状态
        if (assetId == null) {
            return;
        }
        // Every item's asset flag is cleared first, so any chapter whose id is absent from assetId
        // ends up not owned.
        for (int i = 0; i < chapterList.size(); i++) {
            chapterList.get(i).setAsset(false);
            // getChapterId is boxed for contains, so ids are matched by value.
            if (assetId.contains(chapterList.get(i).getChapterId())) {
                chapterList.get(i).setAsset(true);
            }

        }
    }

    private boolean isAssetData(T t) {
        return t.isAsset();
    }

    /**
     * For each task, the first matching item is disabled (isDisable) or unselected and taken off
     * the totals; tasks with no matching item are ignored.
     */
    public void updateSelectionStatus(List<DownloadTask> downloadTaskList, boolean isDisable) {
        if (downloadTaskList == null) {
            return;
        }
        for (DownloadTask task : downloadTaskList) {
            for (T t : chapterList) {
                if (t.checkEquals(task.mBookId, task.mChapterId)) {
                    t.mCheckStatus = isDisable ? 2 : 0;
                    adjustSelectionCounters(false, isAssetData(t), t.getFileSize());
                    break;
                }
            }
        }
    }

    /**
     * With disabled false one item is removed from the totals, with true one is added; the asset
     * flag decides whether the need-to-buy count moves too. Counts stop at zero and the size is
     * only subtracted while the running size is above zero. Removing an unowned item of size
     * "2048" from totals 3, 1 and 6144 gives 2, 0 and 4096.
     */
    private void adjustSelectionCounters(boolean disabled, boolean asset, String fileSize) {
        if (!disabled) {
            if (mSelectCount > 0) {
                mSelectCount--;
            }
            if (!asset && mNeedBuyCount > 0) {
                mNeedBuyCount--;
            }
            if (mSelectStorageSpace > 0) {
                mSelectStorageSpace -= StringUtil.isEmptyNull(fileSize) ? 0 : Long.parseLong(fileSize);
            }
        } else {
            mSelectCount++;
            if (!asset) {
                mNeedBuyCount++;
            }
            mSelectStorageSpace += StringUtil.isEmptyNull(fileSize) ? 0 : Long.parseLong(fileSize);
        }
    }

    /**
     * Marks only the first matching item as owned; the totals are left unchanged.
     */
    public void updateAssetStatus(String bookId, int chapterId) {
        for (int i = 0; i < chapterList.size(); i++) {
            T t = chapterList.get(i);
            if (t.checkEquals(bookId, chapterId)) {
                t.setAsset(true);
                break;
            }
        }
    }


    /**
     * Marks only the first matching item as downloaded; status and totals are left unchanged.
     */
    public void updateDownloadStatus(String bookId, int chapterId) {
        for (int i = 0; i < chapterList.size(); i++) {
            T t = chapterList.get(i);
            if (t.checkEquals(bookId, chapterId)) {
                t.setDownloaded();
                break;
            }
        }
    }

    /**
     * Re-reads download state for each item: audio chapters ask BatchDownloaderManager, comic
     * chapters check their file on disk and the comic download queue, and items of any other type
     * are left alone. Downloaded or queued items become disabled; an item that is neither keeps
     * its status, except that a disabled one is unselected again.
     */
    public void updateDownloadStatusOnResume() {
        for (T t : chapterList) {
            if (StringUtil.isEmpty(t.getBookId())) {
                //防空指针
                continue;
            }
            // An exception for one item, such as a non-numeric book id, is logged and the loop
            // moves on to the next item.
            try {
                if (t instanceof ChapterBean) {
                    int albumId = Integer.parseInt(t.getBookId());
                    boolean dwonloaded = BatchDownloaderManager.instance().isDownloaded(albumId, t.getChapterId(), t.getType());
                    if (dwonloaded) {
                        t.setDownloaded();
                        t.mCheckStatus = 2;
                        continue;
                    } else {
                        boolean exist = BatchDownloaderManager.instance().isTaskExist(albumId, t.getChapterId(), t.getType());
                        t.setNeedsDownload();
                        // A selected chapter (1) that is queued becomes 2 and one that is not
                        // stays 1; a disabled chapter (2) that is no longer queued returns to 0.
                        if (t.getCheckedStatus() != 2) {
                            t.mCheckStatus = exist ? 2 : t.getCheckedStatus(); // 如果任务列表存在则禁用
                        } else {
                            t.mCheckStatus = exist ? 2 : 0;
                        }
                    }
                } else if (t instanceof CartoonPaint) {
                    // 判断漫画是否下载成功
                    boolean isDown = FILE.isExist(DownloadTaskMigrator.getInstance().getPathProvider(28).getChapterFilePath(String.valueOf(t.getBookId()), t.getChapterId()));
                    // Read before the status changes, so the counters are adjusted only for items
                    // that were selected.
                    boolean wasSelected = t.mCheckStatus == 1;
                    if (isDown) {
                        t.setDownloaded();
                        t.mCheckStatus = 2;
                        // Unlike the audio branch, selected comic chapters that are found downloaded or
                        // queued are also taken off the counters.
                        if (wasSelected) {
                            adjustSelectionCounters(false, isAssetData(t), t.getFileSize());
                        }
                        continue;
                    }

                    // 判断是否正在下载
                    boolean exists = CartoonDownloadManager.getInstance().hasPaint(String.valueOf(t.getBookId()), t.getChapterId());
                    t.setNeedsDownload();
                    if (t.getCheckedStatus() != 2) {
                        t.mCheckStatus = exists ? 2 : t.getCheckedStatus();
                    } else {
                        t.mCheckStatus = exists ? 2 : 0;
                    }
                    if (exists) {
                        // A queued comic chapter that is not free is taken as owned.
                        if (!((CartoonPaint) t).isFree) {
                            t.setAsset(true);
                        }
                        if (wasSelected) {
                            adjustSelectionCounters(false, isAssetData(t), t.getFileSize());
                        }
                    }
                }
            } catch (Exception e) {
                LOG.E(TAG, "error " + e.getMessage());
            }
        }
    }

    /**
     * Unselects the first item matching the ids and takes it off the totals; this version never
     * disables.
     */
    public void updateSelectionStatus(int bookId, int chapterId) {
        for (int i = 0; i < chapterList.size(); i++) {
            T t = chapterList.get(i);
            if (t.checkEquals(bookId, chapterId)) {
                t.mCheckStatus = 0;
                adjustSelectionCounters(false, isAssetData(t), t.getFileSize());
                break;
            }
        }
    }

    /**
     * Does nothing when key equals the last key; otherwise stores it and, on the thread pool,
     * stamps the saved chapter list for that key with the current time.
     */
    public void updateTimeStamp(String key) {
        if (!StringUtil.isEmpty(paintListKey) && paintListKey.equals(key)) {
            //这次的章节列表，和上次的一样。不处理。
            return;
        }
        //这次的章节列表和上次的不一样。
        paintListKey = key;
        //开启后台线程更新时间戳
        Runnable r = new Runnable() {

            @Override
            public void run() {
                // paintListKey is read when the task runs, so a call with another key made before
                // then changes which file is stamped.
                String oldPaintsFilePath = PATH.getPaintListPath(paintListKey);
                try {
                    String oldJson = CartoonUtils.readFileToString(oldPaintsFilePath);
                    ParserPaints oldParserPaints = CartoonUtils.parsePaints(oldJson);
                    if (oldParserPaints == null) {
                        // Clearing the key lets the next call with the same key try again.
                        paintListKey = null;
                        return;
                    }
                    oldParserPaints.timeStamp = System.currentTimeMillis();
                    //分两步 1.写临时文件（时间戳）.n 2.重命名
                    String tmpFilepath = oldPaintsFilePath + ".n";
                    String serliazeJson = CartoonPaintListThread.toJson(oldParserPaints);
                    // If the temporary write fails, the original file is left in place.
                    if (!FILE.writeFile(serliazeJson.getBytes("UTF-8"), tmpFilepath)) {
                        return;
                    }
                    // The old file is deleted before the rename, so between these two steps only
                    // the .n file holds the list.
                    FILE.deleteFileSafe(oldPaintsFilePath);
                    FILE.rename(tmpFilepath, oldPaintsFilePath);
                } catch (Exception e) {
                    LOG.e(e);
                }
            }
        };
        ThreadPool.execute(r);
    }

    public int getSelectCount() {
        return mSelectCount;
    }

    /**
     * Recounts selected and unowned items from the list and returns them as {selected, needBuy};
     * mNeedBuyCount is overwritten but mSelectCount is not.
     */
    public int[] getHotFixSelectCount() {
        int selectCount = 0;
        mNeedBuyCount = 0;
        for (int i = 0; i < chapterList.size(); i++) {
            DownloadData downloadData = chapterList.get(i);
            if (downloadData.getCheckedStatus() == 2) {
                continue;
            }
            if (downloadData.mCheckStatus == 1) {
                selectCount++;
                if (!isAssetData((T) downloadData)) {
                    mNeedBuyCount++;
                }
            }
        }
        return new int[]{selectCount, mNeedBuyCount};
    }

    public long getHotFixSelectStorageSpace() {
        // Recomputes the selected size from the list and leaves mSelectStorageSpace untouched.
        long selectStorageSpace = 0;
        for (int i = 0; i < chapterList.size(); i++) {
            DownloadData downloadData = chapterList.get(i);
            if (downloadData.getCheckedStatus() == 2) {
                continue;
            }
            if (downloadData.mCheckStatus == 1) {
                selectStorageSpace += StringUtil.isEmptyNull(downloadData.getFileSize()) ? 0 : Long.parseLong(downloadData.getFileSize());
            }
        }
        return selectStorageSpace;
    }

    /*
     *   批量下载未购买数量
     */
    public int getNeedBuyCount() {
        // Recomputed from the list and stored, replacing whatever adjustSelectionCounters had
        // left.
        mNeedBuyCount = 0;
        for (int i = 0; i < chapterList.size(); i++) {
            DownloadData downloadData = chapterList.get(i);
            if (downloadData.getCheckedStatus() == 2) {
                continue;
            }
            if (downloadData.mCheckStatus == 1) {
                if (!isAssetData((T) downloadData)) {
                    mNeedBuyCount++;
                }
            }
        }
        return mNeedBuyCount;
    }

    public long getSelectStorageSpace() {
        return mSelectStorageSpace;
    }

    /**
     * The setters overwrite the totals directly; the next checkAll or check replaces them again.
     */
    public void setSelectCount(int selectCount) {
        this.mSelectCount = selectCount;
    }

    public void setNeedBuyCount(int needBuyCount) {
        this.mNeedBuyCount = needBuyCount;
    }

    public void setSelectStorageSpace(long selectStorageSpace) {
        this.mSelectStorageSpace = selectStorageSpace;
    }
}
