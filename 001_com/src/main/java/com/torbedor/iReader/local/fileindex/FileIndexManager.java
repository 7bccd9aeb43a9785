/*
 * Coordinates the local file index. It starts a background scan of storage roots for document
 * files, then inserts group header rows into the scanned FileIndexItem lists. It also runs delete,
 * import, shelf-matching and path-update jobs on new threads, and these report back through the
 * nested callback interfaces. Another thread can clear the shared deleting and importing flags to
 * stop the worker loops between items. Deletion takes two steps: confirmDelete registers a dialog
 * listener and asks the activity to show the dialog, and only that listener's event starts
 * deleteFiles. Renaming likewise goes through FileRenameDialog before updateItemPath refreshes the
 * in-memory item.
 */
package com.torbedor.iReader.local.fileindex;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.handwrite.NotePageBitmapUtils;
import com.torbedor.iReader.local.filelocal.FileLocalUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import app.browser.BookshelfImporter;
import app.browser.ExtensionFilter;
import app.browser.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class FileIndexManager {

    /**
     * Created lazily by getInstance and shared by every caller, including the header insertion
     * done from FileIndexScanner.sortResults.
     */
    private static FileIndexManager instance;

    private FileIndexManager() {
    }

    /**
     * Double-checked creation: the lock is taken only while instance is still null, and the second
     * check inside it stops two threads that both saw null from each creating an object.
     */
    public static FileIndexManager getInstance() {
        if (instance == null) {
            synchronized (FileIndexManager.class) {
                if (instance == null) {
                    instance = new FileIndexManager();
                }
            }
        }
        return instance;
    }

    // 删除
    public volatile boolean deleting = false;
    // 导入
    public volatile boolean importing = false;

    /**
     * 开始扫描
     *
     * @param isWifi       集合是否是wifi传过来的
     * @param fileSuffixes 自定义传过来的要扫描的格式集合
     */
    public void startScan(boolean isWifi, String[] fileSuffixes) {
        // 获取扫描文件路径集合
        String[] paths = FileLocalUtil.getStoragePaths();
        // subPath stays empty if any step below throws, for example when the external cache dir is
        // null; an empty or null subPath adds no extra root.
        String subPath = "";
        try {
            File obbFileDir = APP.getAppContext().getExternalCacheDir();
            // The extra root is the directory two levels above the external cache dir: for a cache
            // dir /a/b/c it is /a.
            File appFileRoot = obbFileDir.getParentFile().getParentFile();
            if (appFileRoot != null && appFileRoot.exists()) {
                subPath = appFileRoot.getAbsolutePath();
            } else {
                subPath = null;
            }
        } catch (Throwable e) {
        }
        // A null result from getStoragePaths is treated as no storage roots, so the extra root can
        // still be appended on its own.
        if (paths == null) {
            paths = new String[0];
        }
        if (!TextUtils.isEmpty(subPath)) {
            // Builds a copy one slot longer in which the storage roots keep their positions and
            // subPath goes last, e.g. [r1, r2] becomes [r1, r2, subPath].
            String[] tempPath = new String[paths.length + 1];
            for (int i = 0; i < tempPath.length; i++) {
                if (i == tempPath.length - 1) {
                    tempPath[i] = subPath;
                } else {
                    tempPath[i] = paths[i];
                }
            }
            paths = tempPath;
        }
        // 获取扫描文件格式集合
        if (!isWifi) {
            // Outside the wifi flow the caller's suffixes are ignored and the default document
            // types are scanned; the wifi flow uses its own list unless it is null.
            fileSuffixes = ExtensionFilter.documentTypes;
        } else if (fileSuffixes == null) {
            fileSuffixes = ExtensionFilter.documentTypes;
        }
        // A scan already in progress makes this call a no-op; FileIndexScanner.run repeats the
        // same check on its own thread.
        if (FileIndexScanner.scanning) {
            return;
        }
        // 创建扫描线程
        FileIndexScanner scanner = new FileIndexScanner(paths, fileSuffixes, isWifi);
        // The scan runs off the calling thread, and results arrive through the ScanCallback set on
        // FileIndexScanner rather than from this method.
        Thread thread = new Thread(scanner);
        thread.setName("Thread_Index_create");
        thread.start();
    }


    public void reset() {
    }

    /**
     * 对索引数据按添加时间插入分组头部
     */
    public void insertTimeHeaders(ArrayList<FileIndexItem> list) {
        // Null or empty input is left as is; otherwise the list is changed in place, so it must
        // already be sorted by create time for each time group to be contiguous.
        if (list == null || list.size() <= 0) {
            return;
        }
        try {
            FileIndexItem tmpItem, tmpLabel = null;
            // Each item's mTitle is overwritten with the bucket that classifyTime picks for its
            // mCreateTime against these thresholds.
            long[] timeValues = FileLocalUtil.getTimeThresholds();
            for (int i = 0; i < list.size(); i++) {
                tmpItem = list.get(i);
                tmpItem.mTitle = FileLocalUtil.classifyTime(timeValues, tmpItem.mCreateTime);
                // A header row (mUIType 1) is inserted whenever the bucket differs from the
                // previous item's. Inserting at i shifts the item to i+1, and the extra increment
                // skips past it: [a(T1), b(T1), c(T2)] becomes [H(T1), a, b, H(T2), c].
                if (tmpLabel == null || tmpItem.mTitle != tmpLabel.mTitle) {
                    tmpLabel = new FileIndexItem();
                    tmpLabel.mTitle = tmpItem.mTitle;
                    tmpLabel.mUIType = 1;
                    list.add(i, tmpLabel);
                    i += 1;
                }
            }
        } catch (Exception e) {
            // An exception stops insertion midway and leaves the list partly labelled, since the
            // changes were made in place.
            LOG.E("log", e.getMessage());
        }
    }

    /**
     * 对索引数据按字母排序插入字母分组头部
     */
    public ArrayList<FileIndexItem> insertLetterHeaders(ArrayList<FileIndexItem> list) {

        // Unlike insertTimeHeaders, this returns null for null or empty input; otherwise it
        // returns the same list instance, changed in place.
        if (list == null || list.size() <= 0) {
            return null;
        }
        try {

            FileIndexItem tmpItem, tmpLabel = null;
            for (int i = 0; i < list.size(); i++) {
                tmpItem = list.get(i);
                char tmpChar;
                // The group letter is the upper-cased first character of mPY, and an empty or null
                // mPY or a first character outside A–Z goes under '#'. For mPY "zhang" the title
                // is 'Z'; for "3d" it is '#'.
                if (TextUtils.isEmpty(tmpItem.mPY)) {
                    tmpChar = '#';
                } else {
                    tmpChar = Character.toUpperCase(tmpItem.mPY.charAt(0));
                    LOG.E("devTest", "tmpChar:" + tmpChar);
                    if (!(tmpChar >= 'A' && tmpChar <= 'Z')) {
                        tmpChar = '#';
                    }
                }
                tmpItem.mTitle = tmpChar;
                // Uses the same insertion and index skip as insertTimeHeaders. A header is added
                // only when the title changes from the previous item, so '#' items that are not
                // adjacent each get their own header.
                if (tmpLabel == null || tmpItem.mTitle != tmpLabel.mTitle) {
                    tmpLabel = new FileIndexItem();
                    tmpLabel.mTitle = tmpItem.mTitle;
                    tmpLabel.mUIType = 1;
                    list.add(i, tmpLabel);
                    i += 1;
                }
            }

        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return list;
    }

    /**
     * When isDeleteFileFromDisk is true, every item in the list is deleted and count tallies only
     * those with mSelect set. When it is false, only mSelect items are deleted. Both branches
     * remove the file or notebook first and then the database record.
     */
    private void deleteFiles(final ArrayList<FileIndexItem> list,
                             final ResultCallback callback, final boolean isDeleteFileFromDisk) {
        if (list == null || list.size() <= 0) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Set before the loop starts. Clearing it from another thread, as confirmDelete's
                // event 1 does, stops the loop before the next item and keeps whatever was already
                // deleted.
                deleting = true;
                if (callback != null) {
                    callback.onStart();
                }

                FileIndexItem tmpItem;
                ArrayList<FileIndexItem> results = new ArrayList<FileIndexItem>();
                int count = 0;
                try {
                    boolean delFileResult;
                    FileUtils fileUtil = new FileUtils();
                    DBAdapter db = DBAdapter.getInstance();
                    for (int i = 0; i < list.size() && deleting; i++) {
                        tmpItem = list.get(i);
                        if (isDeleteFileFromDisk) {
                            // Items whose isHWN() is true go through
                            // NotePageBitmapUtils.deleteNotebook and are counted as deleted
                            // without checking a result.
                            if (tmpItem.isHWN()) {
                                NotePageBitmapUtils.deleteNotebook(tmpItem.mFilePath);
                                delFileResult = true;
                            } else {
                                delFileResult = fileUtil.deleteContents(new File(tmpItem.mFilePath));
                            }

                            // The database row is removed only after the disk deletion reports
                            // success, so a failed delete keeps the book recorded and out of
                            // results.
                            if (delFileResult) {
                                // 数据库也删除
                                db.deleteBook(tmpItem.mFilePath);
                                results.add(tmpItem);
                                if (tmpItem.mSelect) {
                                    count++;
                                }
                            }
                        } else {
                            if (tmpItem.mSelect) {
                                if (tmpItem.isHWN()) {
                                    NotePageBitmapUtils.deleteNotebook(tmpItem.mFilePath);
                                    delFileResult = true;
                                } else {
                                    delFileResult = fileUtil.deleteContents(new File(tmpItem.mFilePath));
                                }

                                if (delFileResult) {
                                    // 数据库也删除
                                    db.deleteBook(tmpItem.mFilePath);
                                    results.add(tmpItem);
                                    count++;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    LOG.E("log", e.getMessage());
                } finally {
                    // onFinish runs in finally on the worker thread, so the caller still gets the
                    // partial results and count after an exception; onStart also runs on this
                    // thread.
                    if (callback != null) {
                        callback.onFinish(results, count);
                    }
                }
            }
        }).start();
    }

    /**
     * 删除确定
     */
    public void confirmDelete(Activity act, final ArrayList<FileIndexItem> list,
                              final FileIndexManager.ResultCallback callback, final boolean isDeleteFileFromDisk) {
        // act must be an ActivityBase or the cast below throws ClassCastException. No deletion
        // starts here; it waits for the dialog listener to report event 11.
        if (list == null || list.size() == 0) {
            return;
        }
        String del_file = APP.getString(R.string.remove_book);
        String rm_all_file = APP.getString(R.string.file_delete);
        ActivityBase activity = (ActivityBase) act;
        // Event 11 launches deleteFiles with the captured list and flag. Event 1 clears deleting,
        // which also stops a delete loop that is already running.
        activity.setDialogEventListener(new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object customView) {
                switch (which) {
                    case 1:
                        deleting = false;
                        break;
                    case 11:
                        deleteFiles(list, callback, isDeleteFileFromDisk);
                        break;
                }
            }
        }, null);
        String[] btnText = new String[]{
                del_file, rm_all_file
        };
        // The dialog is requested through the activity's handler with what 3100, and obj holds the
        // two button labels in the order remove_book, then file_delete.
        Message message = activity.getHandler().obtainMessage();
        message.what = 3100;
        message.obj = btnText;
        activity.getHandler().sendMessage(message);
    }

    /**
     * 匹配已入架的indexItem
     */
    public void matchIndexItems(final ArrayList<FileIndexItem> indexFiles, final ArrayList<FileItem> fileItems,
                                final FileIndexManager.ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both checks run on the outer thread and return without calling the callback, so
                // a caller waiting for onFinish hears nothing when either list is empty.
                if (fileItems == null || fileItems.size() == 0) {
                    return;
                }
                if (indexFiles == null || indexFiles.size() == 0) {
                    return;
                }
                // The matching itself runs on a second thread started from the first, and onFinish
                // is called from that inner thread.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int count = 0;
                        ArrayList<FileIndexItem> results = new ArrayList<FileIndexItem>();
                        Iterator<FileItem> it = fileItems.iterator();
                        FileItem fileItem;
                        while (it.hasNext()) {
                            fileItem = it.next();
                            // Label and directory entries are skipped. Each remaining file item is
                            // paired with the first index item whose mFilePath equals its full
                            // path, so results follow fileItems order and count tallies matches
                            // that have mSelect set.
                            if (fileItem.isLabel() || fileItem.isDirectory()) {
                                continue;
                            }
                            for (FileIndexItem indexItem : indexFiles) {
                                if (indexItem.mFilePath.equals(fileItem.getFullPath())) {
                                    results.add(indexItem);
                                    if (indexItem.mSelect) {
                                        count++;
                                    }
                                    break;
                                }
                            }
                        }
                        if (callback != null) {
                            callback.onFinish(results, count);
                        }
                    }
                });
                thread.start();
            }
        }).start();
    }

    /**
     * 导入到书架
     */
    public void importToShelf(final ArrayList<FileIndexItem> list, final FileIndexManager.ProgressCallback callback,
                              final boolean isMatchItem, final boolean isDialogDo) {
        if (list == null || list.size() <= 0) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                long java_time = System.currentTimeMillis();
                LOG.I("LOG", "---------Thread Local File Add 2 Shelf---------------");
                importing = true;
                if (callback != null) {
                    callback.onStart();
                }

                FileIndexItem tmpItem;
                ArrayList<FileIndexItem> results = new ArrayList<FileIndexItem>();
                int count = 0;
                // The whole batch holds the DBAdapter singleton's lock and runs in one
                // transaction, so other code synchronizing on that object waits until every import
                // in the batch is done.
                synchronized (DBAdapter.getInstance()) {
                    DBAdapter.getInstance().beginTransaction();
                    try {
                        BookshelfImporter importer = new BookshelfImporter();
                        // The size is read once, before the loop. The loop stops early once
                        // another thread clears importing.
                        for (int i = 0, z = list.size(); i < z && importing; i++) {

                            tmpItem = list.get(i);
                            // With isMatchItem, every item is imported and importIndexedBook gets
                            // true; otherwise only items with mSelect are tried, with false. A
                            // successful import clears mSelect and sets mIsImport, so the list
                            // shows the item as already shelved.
                            if (isMatchItem) {
                                if (importer.importIndexedBook(tmpItem, true, isDialogDo)) {
                                    tmpItem.mSelect = false;
                                    tmpItem.mIsImport = true;
                                    results.add(tmpItem);
                                    count++;
                                }
                            } else {
                                if (tmpItem.mSelect) {
                                    if (importer.importIndexedBook(tmpItem, false, isDialogDo)) {
                                        tmpItem.mSelect = false;
                                        tmpItem.mIsImport = true;
                                        results.add(tmpItem);
                                        count++;
                                    }
                                }
                            }
                        }
                        LOG.I("LOG", "---------Thread Local File Add 2 Shelf-  end --" + (System.currentTimeMillis() - java_time));
                    } catch (Exception e) {
                        LOG.E("log", e.getMessage());
                    } finally {
                        // The finally block marks the transaction successful and ends it even
                        // after an exception, so imports done before the exception are kept.
                        // onFinish then receives those results on the worker thread.
                        DBAdapter.getInstance().setTransactionSuccessful();
                        DBAdapter.getInstance().endTransaction();
                        if (callback != null) {
                            callback.onFinish(results, count);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Reported by importToShelf, where count equals the number of successfully imported items;
     * both methods run on its worker thread.
     */
    public interface ProgressCallback {
        void onStart();

        void onFinish(ArrayList<FileIndexItem> result, int count);
    }

    /**
     * Reported by deleteFiles and matchIndexItems; in both, count is the number of returned items
     * that had mSelect set.
     */
    public interface ResultCallback {
        void onStart();

        void onFinish(ArrayList<FileIndexItem> result, int count);
    }

    public interface ListCallback {
        void onStart();

        void onResult(ArrayList<FileIndexItem> list);
    }

    /**
     * Receives the item and its new path. When called from renameFile, the item has not been
     * updated yet; when called from updateItemPath, it already has been.
     */
    public interface RenameCallback {
        void onRenamed(FileIndexItem item, String newPath);
    }

    /**
     * 文件重命名
     *
     * @param context
     * @param item
     * @param callback
     */
    public void renameFile(final Context context, final FileIndexItem item,
                           final FileIndexManager.RenameCallback callback) {
        // Null items are ignored. FileRenameDialog's constructor shows the dialog itself, so
        // creating it is enough, and the callback fires only after a rename succeeds there.
        if (item == null) {
            return;
        }
        String fileDirName = item.getDirName();
        String fileCompletePath = item.mFilePath;
        String fileNameNoPostfix = FILE.getNameNoPostfix(fileCompletePath);
        new FileRenameDialog(context, fileCompletePath, fileDirName, fileNameNoPostfix,
                new FileRenameDialog.RenameResultListener() {
                    @Override
                    public void onRenamed(String newPath) {
                        if (callback != null) {
                            callback.onRenamed(item, newPath);
                        }
                    }
                });
    }

    /**
     * 数据库更新文件路径
     */
    public void updateItemPath(String oldPath, final ArrayList<FileIndexItem> list, final String newPath,
                               final RenameCallback callback) {
        // Nothing happens for an empty oldPath or an empty list. On a new thread, the first item
        // whose mFilePath equals oldPath is updated from newPath and then passed to the callback;
        // if no item matches, the callback is not called.
        if (TextUtils.isEmpty(oldPath)) {
            return;
        }
        if (list == null || list.size() == 0) {
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                FileIndexItem item = null;
                for (FileIndexItem file : list) {
                    if (oldPath.equals(file.mFilePath)) {
                        item = file;
                        break;
                    }
                }
                if (item != null) {
                    item.updateFile(new File(newPath));
                    if (callback != null) {
                        callback.onRenamed(item, newPath);
                    }
                }
            }
        });
        thread.start();
    }
}
