/*
 * Turns download commands from web pages into actions. Each command is JSON with Data,
 * DownloadInfo and Charging objects and an optional bookCatalog. A command may go whole to
 * OrderDispatcher, open or fetch cartoon chapters through CartoonManager, or start whole-book and
 * chapter downloads through DownloadManager, ChapDownloadManager and Ebk3ResourceManager. Before a
 * whole-book download, tryOpenLocalBook looks for a local copy and either adds it to the shelf
 * through addBookToShelf or asks through showRedownloadDialog whether to delete it and fetch
 * again. Several paths report their outcome as messages from sendDownloadResult, and
 * notifyDownloadStatus pushes download events back into a web view as JavaScript calls. The class
 * keeps no fields; shared state lives in the singletons it calls and in
 * WebActionDispatcher.lastClickTime, which throttles progress pushes.
 */
package app.webbridge;

import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AccountStrings;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.manager.InternalBookManager;
import com.torbedor.iReader.bookshelf.ui.BookShelfCache;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.CartoonManager;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.cartoon.download.CartoonDownloadTask;
import com.torbedor.iReader.core.ebk3.ChapCacheManager;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.core.ebk3.Ebk3ResourceManager;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubHelper;
import com.torbedor.iReader.online.OnlineBookManager;
import com.torbedor.iReader.online.OnlineBookManager2;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.Ebk3Book;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import app.readorder.OrderDispatcher;
import app.readorder.ReadOrderManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 下载和更新书籍
 */
public class BookStatusNotifier {
    /** 普通下载 */
    public void downloadBook(JSONObject json) {
        // When OnlineBookManager2 says it should handle the command, it takes the whole JSON and
        // the local download path is skipped. Otherwise the command is a plain download that
        // neither opens an existing copy nor opens the book directly.
        if (OnlineBookManager2.getInstance().shouldHandle()) {
            OnlineBookManager2.getInstance().handle(json);
        } else {
            handleDownload(json, false, false);
        }
    }

    /**
     * Same parsing as downloadBook but with openIfExists set, so a book file or stored cartoon
     * record already on the device is opened instead of fetched again. The OnlineBookManager2
     * check is not made here.
     */
    public void downloadAndOpen(JSONObject json) {
        handleDownload(json, true, false);
    }

    /**
     * openIfExists opens an existing local copy. isOpenBookDirectly is passed to tryOpenLocalBook
     * and also stops a whole-book download when a non-trial file is already present. Any JSON
     * error or other exception is caught and logged, so a malformed command ends part-way through
     * with no result message.
     */
    public void handleDownload(JSONObject json, boolean openIfExists, boolean isOpenBookDirectly) {
        try {
            JSONObject jsonData = json.getJSONObject("Data");
            // Clears the DownloadManager syncing flag before anything else; the pack re-buy path
            // in showRedownloadDialog sets it back to true.
            DownloadManager.getInstance().setSyncing(false);
            // Data, DownloadInfo and Charging are required, and getJSONObject throws if any is
            // missing. bookCatalog is optional and stays null when absent.
            JSONObject jsonDownInfo = jsonData.getJSONObject("DownloadInfo"),
                    jsonCharging = jsonData.getJSONObject("Charging"),
                    jsonBookCatalog = jsonData.optJSONObject("bookCatalog");
            int type = jsonDownInfo.getInt("Type");

            boolean notToast = isNoToast(jsonDownInfo);
            String resourceName = "";
            int resourceType = 0,
                    resourceId = 0,
                    resourceVersion = 0;
            if (jsonBookCatalog != null) {
                // Writes the NoToast result into the caller's own bookCatalog object, so the flag
                // travels inside params into tryOpenLocalBook and the dialogs.
                jsonBookCatalog.put("notToast", notToast);
                int bookType = jsonBookCatalog.optInt("bookType");
                // A catalog with bookType 1 and a download Type of 2 or 5 goes whole to
                // OrderDispatcher, and nothing else in this method runs.
                if (bookType == 1 && (type == 2 || type == 5)) {
                    OrderDispatcher.getInstance().handleOrderJson(json);
                    return;
                }
                // The resource fields default to an empty name and zeros when the catalog or its
                // data object is missing. resourceType 2 selects the cartoon branch below, and all
                // four values go to DownloadManager in the infos map.
                JSONObject jsonResource = jsonBookCatalog.optJSONObject("data");
                resourceType = jsonBookCatalog.optInt("type");
                if (jsonResource != null) {
                    resourceName = jsonResource.optString("genreName");
                    resourceId = jsonResource.optInt("genreId");
                    resourceVersion = jsonResource.optInt("orderId");
                }
            }

            int version = jsonDownInfo.optInt("Version");
            boolean getDrmAuth = jsonDownInfo.optBoolean("getDrmAuth", true);
            String fileName = jsonDownInfo.getString("FileName");
            // The file name is made legal for the file system and placed under the book directory.
            // The resulting path is the key for DownloadManager tasks and for all the file checks
            // below.
            String filePathName = PATH.getBookPath(Util.getLegalFileName(fileName));
            int bookId = jsonDownInfo.getInt("FileId");
            String downloadUrl = jsonDownInfo.getString("DownloadUrl");
            // The incoming ChapterId is shifted down by one only for Type 2: ChapterId 5 gives
            // chapterId 4. Any other type leaves chapterId at -1.
            int chapterId = -1;
            if (type == 2 && jsonDownInfo.has("ChapterId"))
                chapterId = jsonDownInfo.getInt("ChapterId") - 1;
            String orderUrl;
            // Price is compared as a string. Exactly "0" gives an empty order URL; any other
            // value, even "0.00", reads OrderUrl, which must then exist or getString throws.
            if (!jsonCharging.getString("Price").equals("0"))
                orderUrl = jsonCharging.getString("OrderUrl");
            else
                orderUrl = "";

            // Cartoon path. It never reaches the book download switch, and the method ends after
            // this branch.
            if (resourceType == 2) {
                // Only plain downloads, not open requests, set the static
                // PluginRely.mRefreshBookDetail flag.
                if (!openIfExists)
                    PluginRely.mRefreshBookDetail = true;
                // The batch path is used only when batchData holds at least one chapter; an empty
                // array falls through to the single-chapter path below.
                if (jsonData.has("batchData")) {
                    JSONObject jsonBatch = jsonData.getJSONObject("batchData");
                    JSONArray batchChapters = jsonBatch.getJSONArray("batchChapters");
                    boolean isToManager = jsonBatch.optBoolean("toManager", true);
                    int chapSize = batchChapters.length();
                    if (chapSize > 0) {
                        ArrayList<CartoonDownloadTask> taskList = new ArrayList<>();
                        for (int i = 0; i < chapSize; i++) {
                            JSONObject jsonTask = batchChapters.getJSONObject(i);
                            int chapId = jsonTask.getInt("id");
                            String url = jsonTask.getString("downloadURL");
                            // Each chapter becomes a task keyed by the book id as a string, with
                            // its downloadURL passed through URL.appendURLParam.
                            CartoonDownloadTask task = CartoonDownloadManager.getInstance().createTask((String.valueOf(bookId)), chapId, "", URL.appendURLParam(url));
                            // Only the first task of the batch is saved when it finishes.
                            if (i == 0) task.setSaveOnFinish(true);
                            taskList.add(task);
                        }
                        // All tasks are queued together under the book id. A toast and message 603
                        // follow, and the cartoon book view opens unless toManager is false.
                        CartoonDownloadManager.getInstance().addTasks(String.valueOf(bookId), taskList);
                        APP.showToast(R.string.response_download_task_added);
                        APP.sendEmptyMessage(603);
                        if (isToManager)
                            CartoonManager.openCartoonBook(String.valueOf(bookId), "", 1);
                        // Uses the shifted chapterId from above, which is -1 unless the command
                        // Type is 2.
                        CartoonManager.downloadChapter(bookId + "", chapterId, 1);
                        return;
                    }
                }

                // The single-chapter path reads ChapterId raw, defaulting to 1, without the
                // minus-one shift used for chapterId.
                int chapId = jsonDownInfo.optInt("ChapterId", 1);
                // With openIfExists and a stored record for the book, reading resumes at the
                // chapter and page parsed from the saved read position. With no record, the code
                // goes on to the file check below.
                if (openIfExists) {
                    BookItem bookItem = DBAdapter.getInstance().queryBookID(bookId);
                    if (bookItem != null) {
                        int[] args = CartoonManager.parseReadPosition(bookItem.mReadPosition);
                        CartoonManager.openChapter(bookId, args[0], args[1]);
                        return;
                    }
                } else {
                    String FeeType = jsonCharging.optString("FeeType");
                    int feeUnit = jsonDownInfo.optInt("FeeUnit");
                    // Fee type "0" counts as free. The menu guide is enabled only for a non-free
                    // fee type together with FeeUnit 10.
                    if (!FeeType.equals("0") && feeUnit == 10) {
                        CartoonHelper.setMenuGuideEnabled(true);
                    }
                }

                // A file at the paint path for this book and chapter counts as a local chapter,
                // which opens at page 1 straight away.
                String headPathName = PATH.getPaintPath(String.valueOf(bookId), String.valueOf(chapId));
                if (FILE.isExist(headPathName))
                    CartoonManager.openChapter(bookId, chapId, 1);
                else {
                    // Without that file, a command marked isNewReceiveFromBookstore downloads the
                    // chapter. Any other command enables sorting in CartoonHelper and opens the
                    // chapter through CartoonManager.
                    if (jsonData != null && jsonData.optBoolean("isNewReceiveFromBookstore", false))
                        CartoonManager.downloadChapter(String.valueOf(bookId), chapId, 1);
                    else {
                        CartoonHelper.setSortEnabled(true);
                        CartoonManager.openChapter(bookId, chapId, 1);
                    }
                }
            } else if (DownloadManager.getInstance().hasTask(filePathName)) {
                // 还在下载
                if (DownloadManager.getInstance().isTaskStopped(filePathName)) {
                    // A task already queued for this path is restarted if it is stopped and
                    // otherwise left alone. The toast shows in both cases, and no second task is
                    // created.
                    DownloadManager.getInstance().startTask(filePathName);
                }
                APP.showToast(APP.getAppContext().getResources().getString(R.string.book_download_complete_tip));
            } else {
                // A book file with a check-open-fail marker beside it is deleted together with its
                // cache, so the steps below fetch it again. This is skipped when
                // Device.getNetType() returns -1, keeping the local copy.
                if (FILE.isExist(filePathName) && FILE.isExist(PATH.getBookNameCheckOpenFail(filePathName))) {
                    if (Device.getNetType() != -1) {
                        FILE.delete(PATH.getBookCachePathNamePostfix(filePathName));
                        FILE.delete(filePathName);
                    }
                }

                // Opens a local file only when APP.canBookOpen allows it. The chapter read message
                // carries the shifted chapterId, which is -1 for whole books.
                if (openIfExists && FILE.isExist(filePathName)) {
                    if (!APP.canBookOpen(filePathName))
                        return;
                    APP.setCurrBook(filePathName, 3);
                    ChapDownloadManager.sendChapReadMessage(filePathName, chapterId, true);
                    return;
                }

                // The storage checks come after the open-existing path, so opening a local file
                // never needs free space, but every new download does.
                if (!StorageUtil.isSdcardAvailable()) {
                    APP.showToast(APP.getAppContext().getResources().getString(R.string.tip_sdcard_error));
                    return;
                }
                if (!StorageUtil.hasEnoughSpace()) {
                    APP.showToast(APP.getAppContext().getResources().getString(R.string.storage_not_min_freeSpcae));
                    return;
                }
                // Only Type 1 and Type 2 start downloads here; any other type reaches default and
                // does nothing.
                switch (type) {
                    case 1:// whole book
                        // params holds everything tryOpenLocalBook and showRedownloadDialog need
                        // to restart the download later, since the listeners cannot see this
                        // method's locals.
                        JSONObject params = new JSONObject();
                        params.put("bookId", bookId);
                        params.put("filePathName", filePathName);
                        params.put("feeURL", orderUrl);
                        params.put("downloadURL", downloadUrl);
                        params.put("Version", version);
                        params.put("getDrmAuth", getDrmAuth);
                        params.put("bookCatalog", jsonBookCatalog);
                        params.put("bookName", jsonDownInfo.optString("FileName"));

                        // 本地已有时弹窗或仅加入书架
                        if (tryOpenLocalBook(isOpenBookDirectly, bookId, params)) {
                            return;
                        }

                        // With isOpenBookDirectly, an existing file stops the download unless its
                        // layout property marks it as a trial epub or cannot be read; in those two
                        // cases the full book is fetched.
                        if (FILE.isExist(filePathName) && isOpenBookDirectly) {
                            Book_Property bp = LayoutCore.getFileBookProperty(filePathName);
                            if (bp != null && !bp.isZYEpubTrail()) {
                                return;
                            }
                        }

                        // The key names differ from the JSON: getDrmAuth becomes getDRMAuth and
                        // Version becomes bookVersion. notShowToast is added only when NoToast was
                        // 1.
                        HashMap<String, Object> infos = new HashMap<>();
                        infos.put("getDRMAuth", getDrmAuth);
                        infos.put("bookVersion", version);
                        infos.put("resourceName", resourceName);
                        infos.put("resourceId", resourceId);
                        infos.put("resourceType", resourceType);
                        infos.put("resourceVersion", resourceVersion);
                        if (notToast) {
                            infos.put("notShowToast", true);
                        }

                        // startDownload returns the task key used for the status checks. The
                        // opening tip shows only when the task is neither running nor waiting
                        // after the call.
                        String key = DownloadManager.getInstance().startDownload(bookId, filePathName, 0, orderUrl, downloadUrl, infos);

                        if (!DownloadManager.getInstance().isTaskRunning(key)
                                && !DownloadManager.getInstance().isTaskWaiting(key)) {
                            String msg = APP.getAppContext().getResources().getString(R.string.opening_tip);
                            DownloadManager.showDownloadTip(msg, filePathName);
                        }
                        // Statistics event "down" with cag 0 and cid 0 for a whole book; the
                        // chapter case sends cag 1 and the chapter id.
                        HashMap<String, String> hashMap = new HashMap<>();
                        hashMap.put("bid", bookId + "");
                        hashMap.put("cag", "0");
                        hashMap.put("cid", "0");
                        BEvent.event("down", hashMap);
                        break;
                    case 2:// one chapter,ebk3

                        // Optional cap for ChapCacheManager, applied before any decision about the
                        // chapter.
                        if (jsonCharging.has("NextCacheMaxNum")) {
                            int maxNum = jsonCharging.getInt("NextCacheMaxNum");
                            ChapCacheManager.getInstance().setNextCacheMaxNum(maxNum);
                        }

                        // 不需要下载该章时直接打开
                        if (!Ebk3Book.isChapCacheStale(filePathName, chapterId)) {
                            // Same open gate as above. The read message's last flag is false here,
                            // while the openIfExists path passes true.
                            if (!APP.canBookOpen(filePathName))
                                return;
                            APP.setCurrBook(filePathName, 3);
                            ChapDownloadManager.sendChapReadMessage(filePathName, chapterId, false);
                            break;
                        }

                        // A chapter task already queued for this chapter file ends the command
                        // with a toast instead of queueing a duplicate.
                        String cpPathName = PATH.getChapPathName(bookId, chapterId);
                        if (ChapDownloadManager.getInstance().hasTask(cpPathName)) {
                            LOG.I("ireader2", "do_download chap return");
                            APP.showToast(R.string.book_download_complete_tip);
                            break;
                        }

                        String temFeeURL = orderUrl;
                        // Books that OnlineBookManager lists as fee free get an empty fee URL,
                        // even when Price produced an order URL.
                        if (OnlineBookManager.getInstance().isFeeFree(bookId)) {
                            temFeeURL = "";
                        }

                        ChapDownloadManager.showDownloadTip(APP.getAppContext().getResources().
                                getString(R.string.opening_tip), cpPathName);
                        ChapDownloadManager.getInstance().startDownload(bookId, chapterId, filePathName, temFeeURL, downloadUrl);

                        HashMap<String, String> temHM = new HashMap<>();
                        // Unlike the whole-book event, this one records the shifted chapter id.
                        temHM.put("bid", String.valueOf(bookId));
                        temHM.put("cid", String.valueOf(chapterId));
                        temHM.put("cag", "1");
                        BEvent.event("down", temHM);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // Errors end the command without any result message or toast.
            LOG.e(e);
            LOG.E("json", "download error");
        }
    }

    /**
     * Cloud-aware variant of handleDownload that also reports outcomes through sendDownloadResult
     * on many paths. forceRedownload removes an existing task so a new cloud download replaces it.
     * cloudBookPathTmp from the top-level JSON goes to both the cartoon shelf call and the cloud
     * download.
     */
    public void handleDownloadWithCloudOption(JSONObject json, boolean openIfExists, boolean isOpenBookDirectly, boolean forceRedownload) {
        try {
            DownloadManager.getInstance().setSyncing(false);
            JSONObject jsonData = json.getJSONObject("Data"),
                    jsonDownInfo = jsonData.getJSONObject("DownloadInfo"),
                    jsonCharging = jsonData.getJSONObject("Charging"),
                    jsonBookCatalog = jsonData.optJSONObject("bookCatalog");

            String resourceName = "";
            int resourceType = 0,
                    resourceId = 0,
                    resourceVersion = 0;
            boolean notToast = isNoToast(jsonDownInfo);
            // Type is read inside this block only for the order check. It is read again below
            // because the command still needs it when bookCatalog is missing.
            if (jsonBookCatalog != null) {
                jsonBookCatalog.put("notToast", notToast);

                int bookType = jsonBookCatalog.optInt("bookType");
                int type = jsonDownInfo.getInt("Type");
                if (bookType == 1 && (type == 2 || type == 5)) {
                    OrderDispatcher.getInstance().handleOrderJson(json);
                    return;
                }
                JSONObject jsonResource = jsonBookCatalog.optJSONObject("data");
                resourceType = jsonBookCatalog.optInt("type");
                if (jsonResource != null) {
                    resourceName = jsonResource.optString("genreName");
                    resourceId = jsonResource.optInt("genreId");
                    resourceVersion = jsonResource.optInt("orderId");
                }
            }
            int version = jsonDownInfo.optInt("Version");
            boolean getDrmAuth = jsonDownInfo.optBoolean("getDrmAuth", true);
            String fileName = jsonDownInfo.getString("FileName");
            String filePathName = PATH.getBookPath(Util.getLegalFileName(fileName));
            int bookId = jsonDownInfo.getInt("FileId");
            String downloadUrl = jsonDownInfo.getString("DownloadUrl");
            int chapterId = -1;
            int type = jsonDownInfo.getInt("Type");
            if (type == 2 && jsonDownInfo.has("ChapterId"))
                chapterId = jsonDownInfo.getInt("ChapterId") - 1;
            String orderUrl;
            if (!jsonCharging.getString("Price").equals("0"))
                orderUrl = jsonCharging.getString("OrderUrl");
            else
                orderUrl = "";

            if (resourceType == 2) {
                // The shelf name and toast text use the file name without its extension.
                String bookName = FILE.getNameNoPostfix(jsonDownInfo.getString("FileName"));
                boolean isCloudSync = false;
                if (jsonBookCatalog != null) {
                    isCloudSync = jsonBookCatalog.optBoolean("isCloudSync");
                }
                BookItem item = DBAdapter.getInstance().queryBookID(bookId);
                // A cartoon that is already stored and does not come from cloud sync needs
                // confirmation first. Code 11 from the dialog deletes the stored record on the
                // main handler and downloads the chapter again; any other code does nothing and
                // sends no result message.
                if (item != null && !isCloudSync) {
                    // 提示已存在，确认后删除重下
                    final int finalBookId = bookId;
                    int finalChapterId = chapterId;
                    APP.showDialog(APP.getString(R.string.re_download), APP.getString(R.string.redown_exist_book),
                            new IDefaultFooterListener() {
                                @Override
                                public void onEvent(int code, Object msg) {
                                    switch (code) {
                                        case 11:
                                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    DBAdapter.getInstance().deleteBookByBookId(finalBookId);
                                                    CartoonManager.downloadChapter(finalBookId + "", finalChapterId, 1);
                                                    APP.showToast(bookName + APP.getString(R.string.add_bookshelf_succ));
                                                    sendDownloadResult(finalBookId, true);
                                                }
                                            });
                                            break;
                                    }
                                }
                            }, "");
                } else {
                    // New or cloud-synced cartoons are added to the shelf on the main handler. For
                    // cloud sync, the toast and the success message are left out.
                    int finalBookId = bookId;
                    boolean finalIsCloudSync = isCloudSync;
                    int finalChapterId1 = chapterId;
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            CartoonManager.addToShelf(finalBookId + "", finalChapterId1, 1, bookName, 0, finalIsCloudSync, json.optString("cloudBookPathTmp"));
                            if (!finalIsCloudSync) {
                                APP.showToast(bookName + APP.getString(R.string.add_bookshelf_succ));
                                sendDownloadResult(finalBookId, true);
                            }
                        }
                    });
                }
                return;
            }
            // Removing the task first makes the hasTask test below fail, and the condition also
            // accepts forceRedownload, so a forced request always goes through the full download
            // path.
            if (forceRedownload) {
                DownloadManager.getInstance().removeTask(filePathName);
            }
            if (!DownloadManager.getInstance().hasTask(filePathName) || forceRedownload) {
                if (FILE.isExist(filePathName) && FILE.isExist(PATH.getBookNameCheckOpenFail(filePathName))) {
                    if (Device.getNetType() != -1) {
                        FILE.delete(PATH.getBookCachePathNamePostfix(filePathName));
                        FILE.delete(filePathName);
                    }
                }

                // With openIfExists and a file present, the book opens and no result message is
                // sent.
                if (openIfExists && FILE.isExist(filePathName)) {
                    if (!APP.canBookOpen(filePathName)) return;
                    APP.setCurrBook(filePathName, 3);
                    ChapDownloadManager.sendChapReadMessage(filePathName, chapterId, true);
                } else {
                    // Storage failures report false to listeners, unlike handleDownload, which
                    // only shows a toast.
                    if (!StorageUtil.isSdcardAvailable()) {
                        APP.showToast(APP.getAppContext().getResources().getString(R.string.tip_sdcard_error));
                        sendDownloadResult(bookId, false);
                        return;
                    }
                    if (!StorageUtil.hasEnoughSpace()) {
                        APP.showToast(APP.getAppContext().getResources().getString(R.string.storage_not_min_freeSpcae));
                        sendDownloadResult(bookId, false);
                        return;
                    }
                    // Only Type 1 is handled here. Chapter commands and other types end without a
                    // download or a result message.
                    switch (type) {
                        case 1:
                            JSONObject params = new JSONObject();
                            params.put("bookId", bookId);
                            params.put("filePathName", filePathName);
                            params.put("feeURL", orderUrl);
                            params.put("downloadURL", downloadUrl);
                            params.put("Version", version);
                            params.put("getDrmAuth", getDrmAuth);
                            params.put("bookCatalog", jsonBookCatalog);
                            params.put("bookName", jsonDownInfo.optString("FileName"));

                            // The add-to-shelf-only flag comes from the top-level JSON. When it is
                            // set, tryOpenLocalBook adds an existing local copy to the shelf
                            // instead of asking about a re-download.
                            params.put("jsonClientAddToBookshelfOnly", json.optBoolean("jsonClientAddToBookshelfOnly", false));

                            // 本地已有时弹窗或仅加入书架
                            if (tryOpenLocalBook(isOpenBookDirectly, bookId, params)) {
                                return;
                            }
                            if (FILE.isExist(filePathName) && isOpenBookDirectly) {
                                Book_Property bp = LayoutCore.getFileBookProperty(filePathName);
                                if (bp != null && !bp.isZYEpubTrail()) {
                                    return;
                                }
                            }

                            HashMap<String, Object> infos = new HashMap<>();
                            infos.put("getDRMAuth", getDrmAuth);
                            infos.put("bookVersion", version);
                            infos.put("resourceName", resourceName);
                            infos.put("resourceId", resourceId);
                            infos.put("resourceType", resourceType);
                            infos.put("resourceVersion", resourceVersion);
                            if (notToast) {
                                infos.put("notShowToast", true);
                            }
                            // Whether Device.getNetType() equals 3 is passed as a flag to
                            // startCloudDownload.
                            boolean isNetType3 = Device.getNetType() == 3;

                            DownloadManager.getInstance().startCloudDownload(bookId, filePathName, 0, downloadUrl, isNetType3, infos, forceRedownload, json.optString("cloudBookPathTmp"));

                            HashMap<String, String> hashMap = new HashMap<>();
                            hashMap.put("bid", bookId + "");
                            hashMap.put("cag", "0");
                            hashMap.put("cid", "0");
                            BEvent.event("down", hashMap);
                            break;
                    }
                }
            } else if (DownloadManager.getInstance().isTaskStopped(filePathName)) {
                // A queued but stopped task is restarted and reported as success. A running task
                // is also reported as success, with the same toast.
                DownloadManager.getInstance().startTask(filePathName);
                APP.showToast(APP.getAppContext().getResources().getString(R.string.book_download_complete_tip));
                sendDownloadResult(bookId, true);
            } else {
                APP.showToast(APP.getAppContext().getResources().getString(R.string.book_download_complete_tip));
                sendDownloadResult(bookId, true);
            }
        } catch (Exception e) {
            LOG.e(e);
            LOG.E("json", "download error");
        }
    }

    /**
     * Reads NoToast from DownloadInfo: 1 gives true, while null input, a missing key or any other
     * value gives false. org.json optInt also converts numeric strings, so "1" gives true as well.
     */
    public static boolean isNoToast(JSONObject jDInfo) {
        if (jDInfo != null && jDInfo.opt("NoToast") != null) {
            int notToast = jDInfo.optInt("NoToast");
            return notToast == 1;
        }
        return false;
    }

    /**
     * Posts a pooled Message through APP.sendMessage, with the book id in arg1 and a what code of
     * 920006 on success or 920007 on failure.
     */
    public static void sendDownloadResult(int bookId, boolean result) {
        Message msg = Message.obtain();
        msg.what = result ? 920006 : 920007;
        msg.arg1 = bookId;
        APP.sendMessage(msg);
    }

    /**
     * 更新书名
     */
    public void updateBookName(JSONObject json) {
        try {
            // BookId is required and read as a string; BookName defaults to empty.
            String bookId = json.getString("BookId");
            String bookName = json.optString("BookName", "");
            // The resume index is the first value of the parsed read position. It stays 0 without
            // a record, with a blank position, or when that value is 0; a saved chapter of 7 gives
            // 7.
            int resumIndex = 0;
            BookItem item = CartoonManager.queryBook(bookId);
            if (item != null && !StringUtil.isBlank(item.mReadPosition)) {
                int readChapterId = CartoonManager.parseReadPosition(item.mReadPosition)[0];
                if (readChapterId != 0) {
                    resumIndex = readChapterId;
                }
            }
            CartoonManager.updateBookName(bookId, resumIndex, bookName);
        } catch (Exception e) {
            LOG.e(e);
            LOG.E("json", "download error");
        }
    }

    /**
     * 更新OrderUrl
     */
    public void updateOrderUrl(JSONObject json) {
        try {
            JSONObject jCharging = json.getJSONObject("Charging");
            // Reuses openCartoonBook with the new OrderUrl and 0 as the last argument, where the
            // batch download path passes 1.
            CartoonManager.openCartoonBook(json.getString("BookId"), jCharging.getString("OrderUrl"), 0);
        } catch (Exception e) {
            LOG.e(e);
            LOG.E("json", "download error");
        }
    }

    /**
     * Sends every command in the list except those for the book currently shown. Each one goes
     * through handleDownload with openIfExists false and isOpenBookDirectly true.
     */
    public void downloadOtherCommands(JSONObject json) {
        try {
            JSONArray commands = json.optJSONArray("commands");
            String currentBookId = json.optString("currentBookId");

            // The whole loop sits inside one try. A missing commands array or a malformed entry
            // throws and stops the remaining commands, and the error is only logged.
            for (int i = 0; i < commands.length(); i++) {
                JSONObject command = commands.optJSONObject(i);
                JSONObject data = command.optJSONObject("Data");
                JSONObject downloadInfo = data.optJSONObject("DownloadInfo");
                String bookId = downloadInfo.optString("FileId");
                // FileId is compared as a string, so a FileId of "12" with currentBookId "12"
                // matches, and that command is skipped.
                if (!currentBookId.equals(bookId)) {
                    WebActionDispatcher.webHandler.handleDownload(command, false, true);
                }
            }
        } catch (Exception e) {
            LOG.e(e);
            LOG.E("json", "download error");
        }
    }

    /**
     * Same as downloadOtherCommands but without the current-book filter.
     */
    public void downloadAllCommands(JSONObject json) {
        try {
            JSONArray commands = json.optJSONArray("commands");
            for (int i = 0; i < commands.length(); i++) {
                JSONObject command = commands.optJSONObject(i);
                WebActionDispatcher.webHandler.handleDownload(command, false, true);
            }
        } catch (Exception e) {
            LOG.e(e);
            LOG.E("json", "download error");
        }
    }

    /**
     * Quiet download: existing files open, and new downloads start without the notShowToast flag.
     * Errors only print a stack trace. Unlike handleDownload, it sends only Type 5 orders to
     * OrderDispatcher and never checks OnlineBookManager2.
     */
    public void downloadBookSilently(JSONObject downloadInfo) {
        try {
            JSONObject jsonData = downloadInfo.getJSONObject("Data");
            DownloadManager.getInstance().setSyncing(false);
            JSONObject jsonDInfo = jsonData.getJSONObject("DownloadInfo"),
                    jsonCharging = jsonData.getJSONObject("Charging"),
                    jsonBookCatalog = jsonData.optJSONObject("bookCatalog");
            String downloadKey;

            String resourceName = "";
            int resourceType = 0,
                    resourceId = 0,
                    resourceVersion = 0;
            if (jsonBookCatalog != null) {
                int bookType = jsonBookCatalog.optInt("bookType");
                int type = jsonDInfo.getInt("Type");
                if (bookType == 1 && type == 5) {
                    OrderDispatcher.getInstance().handleOrderJson(downloadInfo);
                    return;
                }

                JSONObject jsonResource = jsonBookCatalog.optJSONObject("data");
                resourceType = jsonBookCatalog.optInt("type");
                if (jsonResource != null) {
                    resourceName = jsonResource.optString("genreName");
                    resourceId = jsonResource.optInt("genreId");
                    resourceVersion = jsonResource.optInt("orderId");
                }
            }
            int version = jsonDInfo.optInt("Version");
            boolean getDrmAuth = jsonDInfo.optBoolean("getDrmAuth", true);
            int bookID = jsonDInfo.getInt("FileId");
            String filePathName = PATH.getBookPath(Util.getLegalFileName(jsonDInfo.getString("FileName")));
            String downloadURL = jsonDInfo.getString("DownloadUrl");
            int type = jsonDInfo.getInt("Type");
            int nDownChapID = -1;
            if (type == 2 && jsonDInfo.has("ChapterId"))
                nDownChapID = jsonDInfo.getInt("ChapterId");
            String orderURL;
            if (!jsonCharging.getString("Price").equals("0"))
                orderURL = jsonCharging.getString("OrderUrl");
            else
                orderURL = "";

            // A stopped task for this path is restarted and the method ends. A task that exists
            // and is not stopped falls through to the checks below.
            if (DownloadManager.getInstance().hasTask(filePathName)
                    && DownloadManager.getInstance().isTaskStopped(filePathName)) {
                // 还在下载
                DownloadManager.getInstance().startTask(filePathName);
                return;// 还在下载，直接返回
            } else if (FILE.isExist(filePathName)) {
                // Any existing file opens through the generic read message, with no chapter and no
                // check for a failed-open marker.
                if (!APP.canBookOpen(filePathName))
                    return;
                APP.setCurrBook(filePathName, 3);
                ChapDownloadManager.sendReadMessage(filePathName);
                return;
            }


            if (!StorageUtil.isSdcardAvailable()) {
                APP.showToast(APP.getAppContext().getResources().getString(R.string.tip_sdcard_error));
                return;
            }
            if (!StorageUtil.hasEnoughSpace()) {
                APP.showToast(APP.getAppContext().getResources().getString(R.string.storage_not_min_freeSpcae));
                return;
            }
            // tryOpenLocalBook gets false for isOpenBookDirectly. Because an existing main file
            // was already opened above, it mainly catches a shelf entry stored under another path
            // or a serialized epub copy.
            JSONObject params = new JSONObject();
            params.put("bookId", bookID);
            params.put("filePathName", filePathName);
            params.put("feeURL", orderURL);
            params.put("downloadURL", downloadURL);
            params.put("Version", version);
            params.put("getDrmAuth", getDrmAuth);
            params.put("bookCatalog", jsonBookCatalog);
            params.put("bookName", jsonDInfo.optString("FileName"));

            // 本地已有时弹窗或仅加入书架
            if (tryOpenLocalBook(false, bookID, params)) {
                return;
            }

            HashMap<String, Object> infos = new HashMap<>();
            infos.put("getDRMAuth", getDrmAuth);
            infos.put("bookVersion", version);
            infos.put("resourceName", resourceName);
            infos.put("resourceId", resourceId);
            infos.put("resourceType", resourceType);
            infos.put("resourceVersion", resourceVersion);
            downloadKey = DownloadManager.getInstance().startDownload(bookID, filePathName, 0, orderURL, downloadURL, infos);

            if (!DownloadManager.getInstance().isTaskRunning(downloadKey)
                    && !DownloadManager.getInstance().isTaskWaiting(downloadKey)) {
                String toastString = APP.getAppContext().getResources().getString(R.string.opening_tip);
                DownloadManager.showDownloadTip(toastString, filePathName);
            }

            // 统计相关
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("bid", bookID + "");
            hashMap.put("cag", "0");
            hashMap.put("cid", "0");
            BEvent.event("down", hashMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a range download of chapters through Ebk3ResourceManager. It returns false only when
     * an exception is caught, and true otherwise, including when the command goes to
     * OrderDispatcher.
     */
    public boolean startChapterDownload(JSONObject json) {
        try {
            JSONObject jsonData = json.getJSONObject("Data");
            // bookCatalog is read as a string and parsed again, so this works whether the field
            // holds an object or its JSON text. An empty or missing value skips the order check.
            String booKCatalog = jsonData.optString("bookCatalog");
            if (!StringUtil.isBlank(booKCatalog)) {
                JSONObject bookCatalogJson = new JSONObject(booKCatalog);
                if (bookCatalogJson != null && bookCatalogJson.optInt("bookType") == 1) {
                    OrderDispatcher.getInstance().handleOrderJson(json);
                    return true;
                }
            }
            // StartIndex, EndIndex, Price, BookId, PayURL, DownloadURL and FileName are all
            // required. Any missing one throws, and the method returns false.
            int startIndex = jsonData.getInt("StartIndex");
            int endIndex = jsonData.getInt("EndIndex");
            String price = jsonData.getString("Price");

            int bookID = jsonData.getInt("BookId");
            String payUrl = jsonData.getString("PayURL");
            String downloadUrl = jsonData.getString("DownloadURL");
            String filePathName = PATH.getBookPath(Util.getLegalFileName(jsonData.getString("FileName")));
            // Only the failed-open marker is checked here, not the book file itself, before the
            // file and its cache are cleared.
            if (FILE.isExist(PATH.getBookNameCheckOpenFail(filePathName))) {
                if (Device.getNetType() != -1) {
                    FILE.delete(PATH.getBookCachePathNamePostfix(filePathName));
                    FILE.delete(filePathName);
                }
            }

            // The download URL gets an internal source parameter for this book before the range
            // request.
            String issueUrl = InternalBookManager.getInstance().appendInternalSrc(downloadUrl, bookID);
            Ebk3ResourceManager.getInstance().downloadChapters(bookID, price, startIndex, endIndex, payUrl, issueUrl, filePathName);
        } catch (Exception e) {
            LOG.e(e);
            return false;
        }
        return true;
    }

    /**
     * 通知页面下载状态的改变
     **/
    protected void notifyDownloadStatus(CustomWebView webview, String action, Bundle bundleData) {
        // Pushes a download event into the page as a call to download_book_status with the book id
        // and a small JSON status string. There is no call for a missing or zero bookid, an empty
        // action, a null view, or a view with book JS disabled.
        int book;
        JSONObject json = null;
        book = bundleData.getInt("bookid", 0);
        if (book == 0) return;
        if (StringUtil.isEmpty(action)) return;

        if (webview != null && webview.isEnableDownloadBookJS()) {
            // Each fixed action maps to one status word. For book 123, the cancel action produces
            // javascript:download_book_status(123,'{"status":"download_cancel"}').
            if (action.equals("com.torbedor.iReader.download.Cancel")) {
                if (webview != null) webview.loadUrl("javascript:download_book_status(" + book + ",'" + "{" + "\"status\":" + "\"download_cancel\"}')");
            } else if (action.equals("com.torbedor.iReader.download.Wait")) {
                if (webview != null) webview.loadUrl("javascript:download_book_status(" + book + ",'" + "{" + "\"status\":" + "\"download_wait\"}')");
            } else if (action.equals("com.torbedor.iReader.download.Start")) {
                if (webview != null) webview.loadUrl("javascript:download_book_status(" + book + ",'" + "{" + "\"status\":" + "\"download_start\"}')");
            } else if (action.equals("com.torbedor.iReader.download.Pause")) {
                if (webview != null) webview.loadUrl("javascript:download_book_status(" + book + ",'" + "{" + "\"status\":" + "\"download_pause\"}')");
            } else if (action.equals("com.torbedor.iReader.download.Error")) {
                webview.loadUrl("javascript:download_book_status(" + book + ",'" + "{" + "\"status\":" + "\"download_error\"}')");
            } else if (action.equals("com.torbedor.iReader.download.Finish")) {
                if (webview != null) webview.loadUrl("javascript:download_book_status(" + book + ",'" + "{" + "\"status\":" + "\"download_finish\"}')");
            } else if (action.equals("com.torbedor.iReader.download.Change")) {
                // The progress percent goes into data as a string, for example "0.5" for 0.5f; a
                // missing percent reads as 0.
                float percent = bundleData.getFloat("percent", 0);
                json = new JSONObject();
                try {
                    json.put("status", "download_change");
                    json.put("data", String.valueOf(percent));
                } catch (Exception e) {
                    return;
                }

                // 避免每次改变都刷新页面
                long mCurTime = SystemClock.uptimeMillis();
                // Progress pushes are throttled through the static
                // WebActionDispatcher.lastClickTime. With the last push at 1000 ms, an event at
                // 1400 ms is dropped, and one at 1600 ms is sent and becomes the new reference.
                if (mCurTime > WebActionDispatcher.lastClickTime + 500L) {
                    WebActionDispatcher.lastClickTime = mCurTime;
                } else {
                    return;
                }
                if (webview != null) webview.loadUrl("javascript:download_book_status(" + book + ",'" + json.toString() + "')");
            }
        }
    }

    /**
     * Shows one of two confirm dialogs for a book already on the device. The dialog hands
     * paramsJson back as msg, and each listener reads its values from msg rather than from the
     * outer variables. Parse or other failures inside a listener are swallowed.
     */
    private void showRedownloadDialog(JSONObject paramsJson, String serializedBookPathName) {
        String feeURL = paramsJson.optString("feeURL", "");
        // The pack re-buy dialog appears only when there is no fee URL and the current activity is
        // ActivityFee. Every other case gets the ordinary re-download dialog.
        if (StringUtil.isBlank(feeURL) && APP.getCurrActivity() instanceof ActivityFee) {
            // 按包重买
            APP.showDialog(APP.getString(R.string.download_book), APP.getString(R.string.down_chap2Pack), new IDefaultFooterListener() {
                @Override
                public void onEvent(int code, Object msg) {
                    if (msg != null && msg instanceof JSONObject) {
                        JSONObject paramsJson = (JSONObject) msg;
                        String resourceName = "";
                        int resourceType = 0,
                                resourceId = 0,
                                resourceVersion = 0;

                        try {
                            JSONObject jsonBookCatalog = paramsJson.optJSONObject("bookCatalog");
                            if (jsonBookCatalog != null) {
                                JSONObject jsonResource = jsonBookCatalog.optJSONObject("data");
                                resourceType = jsonBookCatalog.optInt("type", 0);
                                if (jsonResource != null) {
                                    resourceName = jsonResource.optString("genreName");
                                    resourceId = jsonResource.optInt("genreId");
                                    resourceVersion = jsonResource.optInt("orderId");
                                }
                            }
                            String filePathName = paramsJson.getString("filePathName"),
                                    feeURL = paramsJson.getString("feeURL"),
                                    downloadURL = paramsJson.getString("downloadURL");
                            int version = paramsJson.optInt("Version"),
                                    bookId = paramsJson.getInt("bookId");
                            boolean getDrmAuth = paramsJson.optBoolean("getDrmAuth", true);

                            // Only code 11 acts; code 1 and any other code end without changes.
                            // Values are parsed before the code check, so a parse failure ends the
                            // listener whatever the code.
                            if (code == 1) return;
                            if (code == 11) {
                                // Turns syncing on, closes the current activity, and removes the
                                // old file, its cache and its database row before the new download
                                // starts.
                                DownloadManager.getInstance().setSyncing(true);
                                APP.getCurrActivity().finish();
                                FILE.delete(filePathName);
                                FILE.delete(PATH.getBookCachePathNamePostfix(filePathName));
                                DBAdapter.getInstance().deleteBook(filePathName);
                                // The new target path is built from bookName under the book
                                // directory. It can differ from filePathName when tryOpenLocalBook
                                // replaced that with a stored path.
                                String newFilePathName = PATH.getBookDir() + Util.getLegalFileName(paramsJson.getString("bookName"));
                                HashMap<String, Object> infos = new HashMap<>();
                                infos.put("getDRMAuth", getDrmAuth);
                                infos.put("bookVersion", version);
                                infos.put("resourceName", resourceName);
                                infos.put("resourceId", resourceId);
                                infos.put("resourceType", resourceType);
                                infos.put("resourceVersion", resourceVersion);
                                DownloadManager.getInstance().startDownload(bookId, newFilePathName, 0, feeURL, downloadURL, infos);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }, paramsJson);
        } else {
            APP.showDialog(APP.getString(R.string.re_download), APP.getString(R.string.redown_exist_book), new IDefaultFooterListener() {
                @Override
                public void onEvent(int code, Object msg) {
                    if (msg != null && msg instanceof JSONObject) {
                        JSONObject paramsJson = (JSONObject) msg;
                        String resourceName = "";
                        int resourceType = 0,
                                resourceId = 0,
                                resourceVersion = 0;

                        try {
                            JSONObject jsonBookCatalog = paramsJson.optJSONObject("bookCatalog");
                            if (jsonBookCatalog != null) {
                                JSONObject jsonResource = jsonBookCatalog.optJSONObject("data");
                                resourceType = jsonBookCatalog.optInt("type");
                                if (jsonResource != null) {
                                    resourceName = jsonResource.optString("genreName");
                                    resourceId = jsonResource.optInt("genreId");
                                    resourceVersion = jsonResource.optInt("orderId");
                                }
                            }
                            String filePathName = paramsJson.getString("filePathName"),
                                    feeURL = paramsJson.getString("feeURL"),
                                    downloadURL = paramsJson.getString("downloadURL");
                            int version = paramsJson.optInt("Version"),
                                    bookId = paramsJson.getInt("bookId");
                            boolean getDrmAuth = paramsJson.optBoolean("getDrmAuth", true);

                            // Code 11 deletes and downloads again; any other code falls to the
                            // shelf branches below.
                            if (code == 11) {
                                // 删除已存在的本本，重新下载
                                boolean isTrialRead = paramsJson.optBoolean("isSerializedEpubBook", false);
                                // A serialized epub copy is removed through SerializedEpubHelper.
                                // Then either its database entry or, without one, the serialized
                                // folder for the book is deleted. The path is marked pending
                                // delete in the epub cache, and a matching shelf entry is removed
                                // from BookShelfCache after selectMode is set.
                                if (isTrialRead) {
                                    // 删除试读epub
                                    SerializedEpubHelper.deleteBook(bookId);
                                    String trialBookPath = paramsJson.optString("serializedEpubBookPath", "");
                                    if (!StringUtil.isEmpty(trialBookPath)) {
                                        BookItem bookItem = DBAdapter.getInstance().queryBook(trialBookPath);
                                        if (bookItem == null) {
                                            // 不存在book表中，应当存在试读本文件夹中
                                            FILE.deleteDirectorySafe(new File(PATH.getSerializedEpubBookDir(bookId)));
                                        } else {
                                            BaseBook.deleteBook2(bookItem);
                                        }
                                        // 置为待删除状态
                                        ReadOrderManager.getInstance().getEpubCacheHelper().markPendingDelete(trialBookPath);
                                        if (bookItem != null && BookShelfCache.getInstance().containsBook(bookItem.mID)) {
                                            BookShelfCache.getInstance().selectMode = true;
                                            BookShelfCache.getInstance().removeBookById(bookItem.mID);
                                        }
                                    }
                                } else {
                                    // A regular copy loses its file, its cache file and the
                                    // database row for that path.
                                    FILE.delete(filePathName);
                                    FILE.delete(PATH.getBookCachePathNamePostfix(filePathName));
                                    DBAdapter.getInstance().deleteBook(filePathName);
                                }
                                String newFilePathName = PATH.getBookDir() + Util.getLegalFileName(paramsJson.getString("bookName"));
                                HashMap<String, Object> infos = new HashMap<>();
                                infos.put("getDRMAuth", getDrmAuth);
                                infos.put("bookVersion", version);
                                infos.put("resourceName", resourceName);
                                infos.put("resourceId", resourceId);
                                infos.put("resourceType", resourceType);
                                infos.put("resourceVersion", resourceVersion);
                                DownloadManager.getInstance().startDownload(bookId, newFilePathName, 0, feeURL, downloadURL, infos);
                                // After the new download starts, message 10110 is sent with no
                                // arguments.
                                Message message = Message.obtain();
                                message.what = 10110;
                                APP.sendMessage(message);
                            } else if (!DBAdapter.getInstance().queryBookIDIsExist(bookId)) {
                                // Reached without code 11 and with no database row for the id. An
                                // existing file gets its type from its extension; otherwise the
                                // serialized path is stored with type 24. An insert result above 0
                                // is reported as success. When a row already exists and the
                                // add-only flag is set, false is reported instead.
                                BookItem nBItem = new BookItem();
                                nBItem.mName = FILE.getNameNoPostfix(filePathName);
                                nBItem.mBookID = bookId;
                                if (FILE.isExist(filePathName)) {
                                    nBItem.mFile = filePathName;
                                    String ext = FILE.getExt(filePathName);
                                    nBItem.mType = FileItem.getBookType(ext);
                                } else {
                                    // 添加书籍试读路径
                                    nBItem.mFile = serializedBookPathName;
                                    nBItem.mType = 24;
                                }
                                nBItem.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;

                                // 回调结果
                                boolean isSuccess = DBAdapter.getInstance().insertBook(nBItem) > 0;
                                sendDownloadResult(bookId, isSuccess);
                            } else if (paramsJson.optBoolean("jsonClientAddToBookshelfOnly", false)) {
                                // 是仅加入书架，则回调结果
                                sendDownloadResult(bookId, false);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }, paramsJson);
        }
    }

    /**
     * @return true-本地已有，已弹窗或加入书架; false-本地不存在，需继续下载
     */
    private boolean tryOpenLocalBook(boolean isOpenBookDirectly, int bookId, JSONObject bookJSON) {
        // Returns false at once for null bookJSON, a bookId of 0 or less, or an empty bookName, so
        // the caller goes on to download.
        if (bookJSON != null && bookId > 0) {
            String bookName = bookJSON.optString("bookName");
            if (StringUtil.isEmpty(bookName)) {
                return false;
            }

            // The serialized epub path swaps the text returned by FILE.getExt for zyepub in
            // bookName and places the result in this book's serialized epub folder. The epub cache
            // is then asked whether it holds that path.
            String path = FILE.getExt(bookName);
            String serializedEpubBookPathName = "";
            boolean isSerializedEpubBookExist = false;
            if (!StringUtil.isEmpty(path)) {
                String epubPath = bookName.replace(path, "zyepub");
                serializedEpubBookPathName = PATH.getSerializedEpubBookDir(bookId) + epubPath;
                isSerializedEpubBookExist = ReadOrderManager.getInstance().getEpubCacheHelper().isCached(serializedEpubBookPathName);
            }

            String filePathName = bookJSON.optString("filePathName");
            // A shelf entry found by path or id that is not type 24 and points to a different file
            // replaces filePathName both here and in bookJSON, so the dialogs later act on the
            // stored file.
            BookItem book = DBAdapter.getInstance().queryBook(filePathName, String.valueOf(bookId));
            if (book != null && book.mType != 24) {
                if (!TextUtils.equals(filePathName, book.mFile)) {
                    filePathName = book.mFile;
                    try {
                        bookJSON.put("filePathName", filePathName);
                    } catch (Exception e) {
                        if (e != null) {
                            LOG.e(e);
                        }
                    }
                }
            }
            // Local data counts when the main file exists and the book is not being opened
            // directly, when the serialized file exists, or when the epub cache holds it.
            if ((FILE.isExist(filePathName) && !isOpenBookDirectly) || FILE.isExist(serializedEpubBookPathName) || isSerializedEpubBookExist) {
                try {
                    boolean jsonClientAddToBookshelfOnly = bookJSON.optBoolean("jsonClientAddToBookshelfOnly", false);
                    // With add-only set, the shelf gets the main file, or the serialized path when
                    // the main file is missing or the book is being opened directly.
                    if (jsonClientAddToBookshelfOnly) {
                        String downloadURL = bookJSON.optString("downloadURL", "");
                        if (!FILE.isExist(filePathName) || isOpenBookDirectly) {
                            filePathName = serializedEpubBookPathName;
                        }
                        addBookToShelf(bookId, filePathName, downloadURL, 0);
                    } else {
                        // Serialized data is flagged in bookJSON so that the re-download dialog
                        // deletes the trial copy instead of the main file.
                        if (FILE.isExist(serializedEpubBookPathName) || isSerializedEpubBookExist) {
                            bookJSON.put("serializedEpubBookPath", serializedEpubBookPathName);
                            bookJSON.put("isSerializedEpubBook", true);
                        }
                        showRedownloadDialog(bookJSON, serializedEpubBookPathName);
                    }
                    return true;
                } catch (Exception e) {
                    if (e != null) {
                        LOG.e(e);
                    }
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * An id already in the database reports success without inserting. Otherwise a new row is
     * built with a cover path, the current time as read time, a type from the extension, zero
     * total size and the current shelf class.
     */
    private void addBookToShelf(int bookId, String filePathName, String downloadURL, int downloadStatus) {
        if (DBAdapter.getInstance().queryBookIDIsExist(bookId)) {
            // 保存回调结果
            sendDownloadResult(bookId, true);
        } else {
            BookItem nBItem = new BookItem();
            nBItem.mName = FILE.getNameNoPostfix(filePathName);
            nBItem.mCoverPath = PATH.getCoverPathName(filePathName);
            nBItem.mBookID = bookId;
            nBItem.mFile = filePathName;
            nBItem.mDownUrl = downloadURL;
            nBItem.mReadTime = System.currentTimeMillis();
            nBItem.mType = FileItem.getBookType(FILE.getExt(filePathName));

            nBItem.mDownStatus = downloadStatus;
            nBItem.mDownTotalSize = 0;

            nBItem.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
            long bookBuId = DBAdapter.getInstance().insertBook(nBItem);
            // An insert id of 0 or more counts as success and shows a toast with the name;
            // showRedownloadDialog requires more than 0 from the same call.
            if (bookBuId >= 0) {
                APP.showToast(FILE.getNameNoPostfix(filePathName) + AccountStrings.addShelfSuffix);
                // 保存回调结果
                sendDownloadResult(bookId, true);
            } else {
                // 保存回调结果
                sendDownloadResult(bookId, false);
            }
        }
    }
}
