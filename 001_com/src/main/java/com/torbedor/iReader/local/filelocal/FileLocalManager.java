/*
 * Central helper for the local-file screens: it starts directory scans, deletes or imports batches
 * of file items, groups sorted items under letter headers, renames or repoints items, and opens
 * files or shows confirmation dialogs. Batch work runs on new threads and reports through the
 * listener interfaces declared here, so those callbacks arrive off the main thread. Dialogs are
 * not built here; each dialog method registers a footer listener on the ActivityBase, then posts a
 * message with the button texts to that activity's handler, and event type 11 is the one that runs
 * the action.
 */
package com.torbedor.iReader.local.filelocal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.vellelor.xincao.likan.R;
import app.browser.BookshelfImporter;
import app.browser.ExtensionFilter;
import app.browser.FileUtils;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.cartoon.CartoonUtils;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.handwrite.NotePageBitmapUtils;
import com.torbedor.iReader.local.fileindex.FileIndexItem;
import com.torbedor.iReader.local.fileindex.FileIndexManager;
import com.torbedor.iReader.local.fileindex.FileRenameDialog;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.io.File;
import java.util.ArrayList;

/**
 * 本地书组件统一管理类
 */
public class FileLocalManager {

    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static FileLocalManager instance = null;
    /**
     * Volatile so worker threads see a change made elsewhere; deleteBooks sets it true on start
     * and checks it before each item, so setting it false stops the loop before the next file
     * while files already deleted are still reported.
     */
    public volatile boolean deleting = false;
    /**
     * Same cancel flag for importBooks, set true when an import thread starts and checked before
     * each item.
     */
    public volatile boolean importing = false;

    private FileLocalManager() {
        super();
    }

    /**
     * The unlocked first check skips locking once the instance exists; the second check inside the
     * lock keeps two threads from both creating one.
     */
    public static FileLocalManager getInstance() {
        if (instance == null) {
            synchronized (FileIndexManager.class) {
                if (instance == null) instance = new FileLocalManager();
            }
        }
        return instance;
    }


    /**
     * onScanStart fires on the calling thread before the scan thread starts; the later scan
     * callbacks come from FileScanTask on that new thread.
     */
    public void scanFiles(String directory, Handler handler, FileScanTask.ScanListener listener, boolean scan) {
        if (listener != null) listener.onScanStart(scan);
        String[] types = ExtensionFilter.documentTypes;
        new Thread(new FileScanTask(directory, types, listener)).start();
    }


    /**
     * With all true every item is deleted but delTotal still counts only selected ones; with all
     * false only selected items are touched. Notebooks count as deleted once deleteNotebook
     * returns, other items only when deleteContents reports success, and the database row is
     * removed only after that.
     */
    public void deleteBooks(final ArrayList<FileItem> list, final OnDeleteListener listener, final boolean all) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                deleting = true;
                int delTotal = 0;
                if (listener != null) listener.onStart();
                ArrayList<FileItem> removedfile = new ArrayList<FileItem>();

                try {
                    FileUtils fileUtils = new FileUtils();
                    DBAdapter book = DBAdapter.getInstance();
                    for (int i = 0; i < list.size(); i++) {
                        if (!deleting) break;

                        FileItem item = list.get(i);
                        if (all) {
                            boolean isDeleted = false;
                            if (item.isHWN()) {
                                NotePageBitmapUtils.deleteNotebook(item.getFullPath());
                                isDeleted = true;
                            } else {
                                isDeleted = fileUtils.deleteContents(new File(item.getFullPath()));
                            }
                            if (isDeleted) {
                                book.deleteBook(item.getFullPath());
                                removedfile.add(item);
                                if (item.mSelected) delTotal++;
                            }
                        } else if (item.mSelected) {
                            boolean isDeleted = false;
                            if (item.isHWN()) {
                                NotePageBitmapUtils.deleteNotebook(item.getFullPath());
                                isDeleted = true;
                            } else {
                                isDeleted = fileUtils.deleteContents(new File(item.getFullPath()));
                            }
                            if (isDeleted) {
                                book.deleteBook(item.getFullPath());
                                removedfile.add(item);
                                delTotal++;
                            }
                        }
                    }
                } catch (Exception e) {
                    LOG.e(e);
                } finally {
                    // Running from finally, onFinished fires even after an exception, e.g. if the
                    // third of five deletes throws, the first two come back with their count.
                    if (listener != null) listener.onFinished(removedfile, delTotal);
                }
            }
        }).start();
    }

    /**
     * act must be an ActivityBase or the cast fails; a null or empty list does nothing. Only event
     * 11 starts deleteBooks with the same arguments.
     */
    public void confirmDelete(Activity act, final ArrayList<FileItem> list, final OnDeleteListener listener, final boolean all) {
        if (list == null || list.size() == 0) return;
        String deleteTxt = APP.getString(R.string.remove_book);
        String removeTxt = APP.getString(R.string.file_delete);
        ActivityBase activity = (ActivityBase) act;
        activity.setDialogEventListener(new IDefaultFooterListener() {
            @Override
            public void onEvent(int type, Object msg) {
                switch (type) {
                    case 1:
                        break;
                    case 11:
                        deleteBooks(list, listener, all);
                        break;
                }
            }
        }, null);
        // The listener is registered before this message is posted, so it is in place by the time
        // the handler processes the what 3100 message.
        String arry[] = new String[2];
        arry[0] = deleteTxt;
        arry[1] = removeTxt;
        Handler handler = activity.getHandler();
        Message msg = handler.obtainMessage();
        msg.what = 3100;
        msg.obj = arry;
        handler.sendMessage(msg);
    }

    /**
     * selectAll imports every item with true passed to importBook, otherwise only selected items
     * with false; selectfile passes through. Each success clears mSelected, sets mImport and is
     * counted, so the total here is the number imported. A null or empty list returns without
     * calling onStart.
     */
    public void importBooks(final ArrayList<FileItem> list, final OnImportListener listener, final boolean selectAll, final boolean selectfile) {
        if (list == null || list.size() <= 0) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                importing = true;
                int delTotal = 0;
                if (listener != null) listener.onStart();
                ArrayList<FileItem> removedfile = new ArrayList<FileItem>();

                try {
                    BookshelfImporter bleImporter = new BookshelfImporter();
                    for (int i = 0, size = list.size(); i < size; i++) {
                        if (!importing) break;
                        FileItem item = list.get(i);
                        if (selectAll) {
                            if (bleImporter.importBook(item, true, selectfile)) {
                                item.mSelected = false;
                                item.mImport = true;
                                removedfile.add(item);
                                delTotal++;
                            }
                        } else if (item.mSelected) {
                            if (bleImporter.importBook(item, false, selectfile)) {
                                item.mSelected = false;
                                item.mImport = true;
                                removedfile.add(item);
                                delTotal++;
                            }
                        }
                    }
                } catch (Exception e) {
                    LOG.e(e);
                } finally {
                    if (listener != null) listener.onFinished(removedfile, delTotal);
                }
            }
        }).start();
    }

    /**
     * Expects a list sorted so equal titles are adjacent and changes it in place: directories get
     * the localized dir title, files the upper-cased first pinyin letter, or # when that is not A
     * to Z or the pinyin is empty, and a header item with mUIType 1 goes before each run. Titles
     * A, A, B become header A, A, A, header B, B. Returns null for a null or empty list.
     */
    public ArrayList<FileItem> addTitleHeaders(ArrayList<FileItem> list) {
        FileItem infoHead = null;
        if (list == null || list.size() <= 0) return null;
        try {
            for (int i = 0; i < list.size(); i++) {
                FileItem currentBook = list.get(i);
                if (currentBook.isDirectory()) {
                    currentBook.mTitle = APP.getString(R.string.dir);
                } else {
                    if (!TextUtils.isEmpty(currentBook.mPY)) {
                        char ch = Character.toUpperCase(currentBook.mPY.charAt(0));
                        if (ch < 'A' || ch > 'Z') ch = '#';
                        currentBook.mTitle = String.valueOf(ch);
                    } else {
                        currentBook.mTitle = "#";
                    }
                }

                if (infoHead == null || !currentBook.mTitle.equals(infoHead.mTitle)) {
                    // 第一本书，或者拼音首字母变化时加大写首字母头
                    infoHead = new FileItem();
                    infoHead.mTitle = currentBook.mTitle;
                    infoHead.mUIType = 1;
                    // After the insert the current book sits at i plus one, so i moves once here
                    // and once in the loop; size is re-read each pass. With A, A, B: i=0 inserts
                    // and ends at 2, the second A, then i=3 is B and gets its header.
                    list.add(i, infoHead);
                    i++;
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        return list;
    }

    /**
     * Opens a rename dialog for the item's full path, directory and name, and forwards the string
     * the dialog reports to onResolved with the unchanged item. A null item does nothing.
     */
    public void resolveFilePath(Context context, final FileItem item, final OnResolvedListener listener) {
        if (item == null) return;
        String path = item.getDirName();
        String fullName = item.getFullPath();
        String fileName = item.getName();
        new FileRenameDialog(context, fullName, path, fileName, new FileRenameDialog.RenameResultListener() {
            @Override
            public void onRenamed(String newName) {
                if (listener != null) listener.onResolved(item, newName);
            }
        });
    }

    /**
     * Points the first item whose full path equals oldPath at newPath and calls onResolved on the
     * worker thread, so a listener touching views must switch to the main thread. With no match
     * the listener is never called; an empty oldPath or list returns without starting a thread.
     */
    public void updateItemFile(final String oldPath, final ArrayList<FileItem> list, final String newPath, final OnResolvedListener listener) {
        if (TextUtils.isEmpty(oldPath)) return;
        if (list == null || list.size() == 0) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (FileItem one : list) {
                    String path = one.getFullPath();
                    if (oldPath.equals(path)) {
                        File newFile = new File(newPath);
                        one.setFile(newFile, null);
                        if (listener != null) listener.onResolved(one, newPath);
                        break;
                    }
                }
            }
        }).start();
    }

    /**
     * Collects list items whose path appears among the index entries, skipping labels and
     * directories, and reports them with the number that were selected; the labelled continue
     * moves on after the first match, so each item is added at most once. No onStart is sent, and
     * a null or empty input returns without calling the listener.
     */
    public void collectIndexedItems(final ArrayList<FileItem> list, final ArrayList<FileIndexItem> children,
                                    final OnDeleteListener listener) {
        if (list == null || list.size() == 0) return;
        if (children == null || children.size() == 0) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int total = 0;
                ArrayList<FileItem> removedfile = new ArrayList<FileItem>();
                scan: for (FileItem item : list) {
                    if (item.isLabel() || item.isDirectory()) continue;
                    String itemPath = item.getFullPath();
                    for (FileIndexItem child : children) {
                        if (child.mFilePath.equals(itemPath)) {
                            removedfile.add(item);
                            if (item.mSelected) total++;
                            continue scan;
                        }
                    }
                }
                if (listener != null) {
                    listener.onFinished(removedfile, total);
                }
            }
        }).start();
    }

    public interface OnDeleteListener {
        public void onStart();

        public void onFinished(ArrayList<FileItem> removedfile, int total);
    }

    public interface OnImportListener {
        public void onStart();

        public void onProgress(FileItem item);

        public void onFinished(ArrayList<FileItem> removedfile, int total);
    }

    public interface OnResolvedListener {
        public void onResolved(FileItem item, String newPath);
    }

    /**
     * An existing file is first offered to the cartoon importer and returns if it is taken; a
     * missing file is looked up in the database and, if it is a downloaded cartoon, opened at its
     * saved position parsed into two ints. Everything else starts cls with the path under the
     * FilePath extra.
     */
    public void openFile(Activity context, final int type, String path, Class<? extends Activity> cls) {
        if (FILE.isExist(path)) {
            if (CartoonUtils.importCartoonFile(path)) {
                return;
            }
        } else {
            DBAdapter dba = DBAdapter.getInstance();
            BookItem book = dba.queryBook(path);
            if (CartoonUtils.isBookDownloaded(book)) {
                int[] bookReadPos = CartoonUtils.parseOpenPosition(book.mReadPosition);
                CartoonUtils.openCartoon(book.mBookID, bookReadPos[0], bookReadPos[1]);
                return;
            }
        }
        Intent it = new Intent(context, cls);
        it.putExtra("FilePath", path);
        context.startActivity(it);
        Util.overridePendingTransition(context, R.anim.push_left_in, R.anim.anim_none);
    }

    /**
     * Ignores an empty path. Event 11 saves the path under the localSettingPath preference and
     * shows a toast; other events do nothing.
     */
    public void showSetPathDialog(Activity act, final String path) {
        if(TextUtils.isEmpty(path)){
            return;
        }
        String btnCommon = APP.getString(R.string.setting_common_dir);
        String btnOk = APP.getString(R.string.local_file_dir);

        ActivityBase activity = (ActivityBase) act;
        activity.setDialogEventListener(new IDefaultFooterListener() {
            @Override
            public void onEvent(int type, Object msg) {
                switch (type) {
                    case 1:
                        break;
                    case 11:
                        SPHelper.getInstance().setString("localSettingPath", path);
                        APP.showToast(R.string.file_tip_setting_path_ok);
                        break;
                }
            }
        }, null);
        String arry[] = new String[2];
        arry[0] = btnCommon;
        arry[1] = btnOk;
        Handler handler = activity.getHandler();
        Message msg = handler.obtainMessage();
        msg.what = 3100;
        msg.obj = arry;
        handler.sendMessage(msg);
    }

    /**
     * Does nothing unless the context is an ActivityBase. Event 11 starts the plugin with its
     * download path from FileDownloadConfig; the message uses what 3103 and carries an array
     * resource id in arg1.
     */
    public void showPdfPluginDialog(final Activity context) {
        String des = APP.getString(R.string.tanks_tip_confirm_download_pdf);
        String plugin = APP.getString(R.string.install_pdf_plugin);
        if (context instanceof ActivityBase) {
            ActivityBase activity = (ActivityBase) context;
            activity.setDialogEventListener(new IDefaultFooterListener() {
                @Override
                public void onEvent(int type, Object msg) {
                    switch (type) {
                        case 11:// 下载PDF插件
                            String array[] = new String[1];
                            array[0] = FileDownloadConfig.getDownloadFullPath("pluginwebdiff_pdf");
                            Plugin.startPlugin(APP.getCurrActivity(), array);
                            break;
                    }
                }
            }, null);

            String arry[] = new String[2];
            arry[0] = plugin;
            arry[1] = des;
            Handler handler = activity.getHandler();
            Message msg = handler.obtainMessage();
            msg.what = 3103;
            msg.obj = arry;
            msg.arg1 = R.array.alert_btn_d;
            handler.sendMessage(msg);
        }
    }
}
