/*
 * Turns incoming scheme Intents and hybrid links into app actions. Base64 payloads are decoded to
 * JSON, the "Action" field is read, and the work is sent to a book download, chapter read, online
 * page, bookshelf add or JavaScript command. A download command may first fetch a JSON description
 * over HttpChannel. downloadBookFromJson then fills a BookDownloadInfo, and startBookDownload
 * hands it to OrderDispatcher as a chapter pack or to DownloadManager as a whole file, sometimes
 * only after the user agrees to replace an existing copy. downloadWeixinBook is a separate path
 * that reads the payload fields itself and routes by Type. Static state ties calls together:
 * shareBookId links an addBookShelf action to a later reportShareJoin, and authorLogin records
 * that an author/login hybrid link arrived.
 */
package com.torbedor.iReader.Entrance;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.BookShelfCache;
import com.torbedor.iReader.cartoon.CartoonUtils;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.local.filelocal.LocalBookFragment;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.Ebk3Book;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;

import app.qrcode.QrHelper;
import app.readorder.OrderDispatcher;
import app.readorder.ReadOrderManager;
import observer.Observable2;
import observer.Observer2;

import java.util.HashMap;

import org.json.JSONObject;

public class WeixinSchemeHandler {
    public static final String ANDROID_SCHEME = "androidzhangyueireader";
    public static final String READER_SCHEME = "zhangyueireader";
    public static final String HYBRID_SCHEME = "hybrid";
    /**
     * Set by the addBookShelf action in handleUri and cleared back to 0 by reportShareJoin once
     * the event is reported. 0 means nothing is pending.
     */
    public static int shareBookId = 0;
    /**
     * Set to true by handleUri when it sees the author/login hybrid path. The only other place it
     * changes is setAuthorLogin.
     */
    private static boolean authorLogin;

    public static boolean isAuthorLogin() {
        return authorLogin;
    }

    public static void setAuthorLogin(boolean authorLogin) {
        WeixinSchemeHandler.authorLogin = authorLogin;
    }

    /**
     * Acts only on ANDROID_SCHEME, compared case-insensitively. Any exception is caught and
     * logged, so a bad link does nothing: a null data URI, Base64 that fails to decode, or JSON
     * that fails to parse.
     */
    public static void handleAndroidScheme(Intent intent) {
        try {
            String data = null;
            Uri uri = intent.getData();
            String scheme = intent.getScheme();

            if (TextUtils.isEmpty(scheme)) {
                return;
            }

            if (scheme.equalsIgnoreCase(ANDROID_SCHEME)) {

                data = uri.toString();
                // The prefix is cut by length rather than by searching. ANDROID_SCHEME has 22
                // characters, so decoding starts at index 25, just past the "://".
                byte[] returnBts = Base64.decode(data.substring(scheme.length() + "://".length()), Base64.DEFAULT);

                String returnString = new String(returnBts);
                if (!TextUtils.isEmpty(returnString)) {
                    JSONObject jsonObject = new JSONObject(returnString);
                    String action = jsonObject.optString("Action", "");
                    JSONObject dataJson = jsonObject.optJSONObject("Data");

                    // Actions match case-insensitively, and unknown actions are ignored.
                    // weixin_read also sets APP.isWeixinOpen, which openBookBrowserFull checks
                    // before posting the app lock screen.
                    if (action.equalsIgnoreCase("weixin_read")) {
                        APP.isWeixinOpen = true;
                        downloadWeixinBook(dataJson);
                    } else if (action.equalsIgnoreCase("weixin_download")) {
                        handleDownloadCommand(dataJson);
                    } else if (action.equalsIgnoreCase("weixin_online")) {
                        openOnlineUrl(dataJson);
                    }
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Accepts two shapes of data. If Command.Data.URL is present, the book description is fetched
     * first. If there is no "Command" object, data itself is the description. If Command exists
     * but lacks Data or URL, nothing happens and no dialog appears.
     */
    private static void handleDownloadCommand(JSONObject data) {
        try {
            JSONObject commandData = data.optJSONObject("Command");
            if (commandData != null) {
                JSONObject directData = commandData.optJSONObject("Data");
                if (directData != null) {
                    String infoUrl = directData.optString("URL");
                    if (!StringUtil.isEmpty(infoUrl)) {
                        final HttpChannel channel = new HttpChannel();
                        channel.setListener(new HttpChannelListener() {
                            @Override
                            public void onHttpEvent(HttpRequestTask task, int event, Object msg) {
                                // Branches on raw event codes. On event 5, a non-null message is
                                // cast to String and parsed with isFirst true, so its "Data"
                                // object is used. On event 0 the failure toast is shown.
                                switch (event) {
                                    case 5:
                                        if (msg != null) {
                                            String content = (String) msg;
                                            downloadBookFromJson(content, true);
                                        }
                                        break;
                                    case 0:
                                        showDownloadFailed();
                                    default:
                                        break;
                                }
                            }
                        });

                        // The progress dialog opens after the request is sent, and cancelling it
                        // stops both the channel and the front ReadOrderManager task. The dialog
                        // is closed later by whichever of these runs: showDownloadFailed,
                        // showAddBookDialog, the whole-file branch of startBookDownload, or the
                        // type-two cartoon branch.
                        channel.get2(URL.appendURLParamNoSign(infoUrl));

                        APP.showProgressDialog(APP.getString(R.string.dealing_tip),
                                new APP.ProgressCancelListener() {
                                    @Override
                                    public void onCancel(Object msg) {
                                        channel.cancel();

                                        ReadOrderManager.getInstance().cancelFrontTask();
                                    }
                                });

                    }
                }

            } else {
                String jsonString = data.toString();
                downloadBookFromJson(jsonString, false);
            }

        } catch (Exception e) {
            showDownloadFailed();
        }
    }

    /**
     * With isFirst true, json is a fetched response that wraps the description under "Data". With
     * isFirst false, json is the description itself.
     */
    private static void downloadBookFromJson(String json, boolean isFirst) {
        try {
            JSONObject jsonObject = null;
            if (isFirst) {
                jsonObject = new JSONObject(json);
                jsonObject = jsonObject.optJSONObject("Data");
            } else {
                jsonObject = new JSONObject(json);
            }

            BookDownloadInfo info = new BookDownloadInfo();
            // If FileId is missing or not numeric, Integer.valueOf throws. The catch below then
            // logs the error and shows the failure toast.
            info.fileId = Integer.valueOf(jsonObject.optString("FileId"));
            // The cleaned name also forms the target path under PATH.getBookDir(), which is where
            // existing copies are looked up.
            info.fileName = Util.getLegalFileName(jsonObject.optString("FileName"));
            info.downloadUrl = jsonObject.optString("DownloadURL");
            info.chapterId = jsonObject.optInt("ChapterId");
            info.bookVersion = jsonObject.optInt("Version");
            info.drmAuth = jsonObject.optBoolean("getDrmAuth", true);// 是否要获取DRM权限 true=获取，false为不获取

            //兼容如果下载路径为空判断下
            if (StringUtil.isEmpty(info.downloadUrl)) {
                showDownloadFailed();
                return;
            }
            info.isChapPack = false;
            int type = jsonObject.optInt("Type");
            info.bookCatalog = JSON.parseObject(jsonObject.optString("bookCatalog"), BookCatalog.class);
            // If the catalog is missing or parses to null, isChapPack stays false and the
            // whole-file path is taken.
            if (info.bookCatalog != null) {
                // Type-two catalogs are opened directly with the fixed arguments 1 and 1, and
                // message 10110 is sent instead of downloading.
                if (CartoonUtils.isTypeTwo(info.bookCatalog.type)) {//不走下载流程，直接走打开章节流程
                    CartoonUtils.openBookItem(String.valueOf(info.fileId), 1, 1);
                    APP.hideProgressDialog();
                    APP.sendEmptyMessage(10110);
                    return;
                }
                // A chapter pack needs catalog bookType 1 and a payload Type of 2 or 5. For
                // example, bookType 1 with Type 5 goes to the pack download, while bookType 1 with
                // Type 1 goes to the whole-file path.
                info.isChapPack = info.bookCatalog.bookType == 1 && (type == 2 || type == 5);
            }
            info.needSendMessage = false;

            // For whole files, existing state decides what happens: - A database record with
            // mDownStatus 0 opens the replace dialog. - A record with any other status downloads
            // directly. - A file on disk with no record opens the dialog with bookId -1. - When
            // neither exists, the download starts with needSendMessage set, so message 8005 is
            // posted once the task is created.
            if (info.isChapPack) {
                startBookDownload(info);
            } else {
                String filePath = PATH.getBookDir() + info.fileName;
                BookItem bookItem = DBAdapter.getInstance().queryBook(filePath);
                if (bookItem != null) {
                    if (bookItem.mDownStatus == 0) {
                        showAddBookDialog(true, bookItem.mID, info);
                    } else {
                        startBookDownload(info);
                    }
                } else if (FILE.isExist(filePath)) {
                    showAddBookDialog(false, -1L, info);
                } else {
                    info.needSendMessage = true;

                    startBookDownload(info);
                }
            }

        } catch (Exception e) {
            LOG.e(e);
            showDownloadFailed();
        }
    }

    /**
     * A missing or empty "url" does nothing. Otherwise unsigned parameters are appended before the
     * page opens.
     */
    private static void openOnlineUrl(JSONObject data) {
        String url = data.optString("url", "");
        if (!TextUtils.isEmpty(url)) {
            OnlineNavigator.startOnlineUrlWithRightStr(URL.appendURLParamNoSign(url), "");
        }
    }

    /**
     * The existing copy is replaced only when the footer reports which == 11. In that case, before
     * the new download starts, the code removes: - the shelf entry, if the id is known and cached
     * - any download task - the file and its cache file - the database row. Any other choice
     * leaves everything as it was.
     */
    private static void showAddBookDialog(final boolean isBookShelf, final long bookId, final BookDownloadInfo info) {
        APP.hideProgressDialog();
        String message = APP.getString(isBookShelf ? R.string.weixin_has_in_bookshelf_tip : R.string.weixin_has_in_local_tip);
        APP.showDialog(APP.getString(R.string.add_book), message,
                R.array.alert_btn_d, new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int which, Object message) {
                        if (which == 11) {
                            if (bookId != -1L && BookShelfCache.getInstance().containsBook(Long.valueOf(bookId))) {
                                BookShelfCache.getInstance().removeBookById(Long.valueOf(bookId));
                            }
                            String path = PATH.getBookDir() + info.fileName;
                            if (DownloadManager.getInstance().hasTask(path)) {
                                DownloadManager.getInstance().removeTask(path);
                            }
                            FILE.delete(path);
                            String cachePath = PATH.getBookCachePathNamePostfix(path);
                            FILE.delete(cachePath);

                            DBAdapter.getInstance().deleteBook(path);
                            startBookDownload(info);
                        }
                    }
                }, null);
    }

    private static void startBookDownload(BookDownloadInfo info) {
        // The base name drops everything from the last dot onward, so "abc.epub" gives "abc". It
        // is used only in the toasts.
        final String baseName = info.fileName.substring(0, info.fileName.lastIndexOf("."));
        if (info.isChapPack) {
            ChapPackFeeInfo chapPackFeeInfo = new ChapPackFeeInfo();
            chapPackFeeInfo.bookName = info.fileName;
            chapPackFeeInfo.bookId = info.fileId;
            chapPackFeeInfo.startIndex = info.chapterId;
            chapPackFeeInfo.downloadURL = info.downloadUrl;
            // The pack order is posted on the UI thread, and the observer shows a failure toast
            // only when isAdded is false. This branch does not close the progress dialog itself.
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OrderDispatcher.getInstance().postChapPackDownloadWithListeners(info.bookCatalog, 4,
                            chapPackFeeInfo, new Observer2() {
                                @Override
                                public void update(Observable2 observable, boolean isAdded, Object message) {
                                    if (!isAdded) {
                                        APP.showToast(baseName
                                                + APP.getString(R.string.download_fail));
                                    }
                                }
                            }, null);
                }
            });
        } else {
            APP.hideProgressDialog();

            String filePath = PATH.getBookDir() + info.fileName;
            // An existing task is restarted only if it is not already downloading, so repeated
            // links never create a second task for the same path.
            if (DownloadManager.getInstance().hasTask(filePath)) {
                if (!DownloadManager.getInstance().isTaskDownloading(filePath)) {
                    DownloadManager.getInstance().startTask(filePath);
                }
            } else {
                HashMap<String, Object> extraInfo = new HashMap<String, Object>();
                extraInfo.put("getDRMAuth", info.drmAuth);
                extraInfo.put("bookVersion", info.bookVersion);

                // Resource extras are added only when both the catalog and its catalogResInfo
                // exist. The DRM and version extras are always present.
                if (info.bookCatalog != null && info.bookCatalog.catalogResInfo != null) {
                    extraInfo.put("resourceName", info.bookCatalog.catalogResInfo.resourceName);
                    extraInfo.put("resourceId", info.bookCatalog.catalogResInfo.resourceId);
                    extraInfo.put("resourceType", info.bookCatalog.type);
                    extraInfo.put("resourceVersion", info.bookCatalog.catalogResInfo.resourceVersion);
                }

                // Here the download URL goes through URL.appendURLParam, while the info and online
                // URLs go through appendURLParamNoSign.
                DownloadManager.getInstance().startBookDownload(info.fileId, filePath,
                        0, "", URL.appendURLParam(info.downloadUrl), extraInfo);
                if (info.needSendMessage) {
                    Message msg2 = new Message();
                    msg2.what = 8005;
                    APP.sendMessage(msg2);
                }
            }

            // The same toast appears whether the task was resumed, already running or newly
            // created.
            APP.showToast(baseName + APP.getString(R.string.book_download_complete_tip));
        }
    }

    private static void showDownloadFailed() {
        APP.hideProgressDialog();
        APP.showToast(APP.getString(R.string.download_fail));
    }

    /**
     * 构造分享的url，并且标识成分享过来的
     */
    public static String buildWeixinShareUrl(int bookId) {
        // Returns an empty string rather than a URL when bookId is 0.
        if (bookId == 0)
            return "";

        // Values are joined by plain concatenation. Because the first appended piece starts with
        // "&", URL_WEIXIN_SHARE must already contain a query string.
        String url = URL.URL_WEIXIN_SHARE + "&bid=" + bookId + "&shareusr=" + Account.getInstance().getUserName() + "&p2=" + Device.P2 + "&p3=" + Device.APP_UPDATE_VERSION + "&fid=41&ref=bokkshelf";
        return url;
    }

    /**
     * For READER_SCHEME, the decoded JSON holds a second JSON string under "Data". Without a web
     * view, the inner action is dispatched here; with one, the whole inner string goes to the
     * view's JavascriptAction. Any other URI whose lowercased text contains "hybrid" is parsed for
     * a path. Exceptions are logged and swallowed.
     */
    public static void handleUri(CustomWebView mOnlineView, Intent intent, Object... params) {
        try {
            String data = null;
            Uri uri = intent.getData();
            String scheme = intent.getScheme();
            // This runs before the scheme check, so a null data URI throws here and only the log
            // entry results.
            data = uri.toString();

            if (!TextUtils.isEmpty(scheme) && scheme.equalsIgnoreCase(READER_SCHEME)) {

                byte[] returnBts = Base64.decode(data.substring(scheme.length() + "://".length()), Base64.DEFAULT);
                String signString = new String(returnBts);
                if (!StringUtil.isEmpty(signString)) {
                    JSONObject jSONObject = new JSONObject(signString);
                    String returnString = jSONObject.optString("Data");

                    if (mOnlineView == null) {
                        JSONObject jsonObject = new JSONObject(returnString);
                        String action = jsonObject.optString("Action", "");
                        JSONObject dataJson = jsonObject.optJSONObject("Data");

                        if (action.equalsIgnoreCase("weixin_read")) {
                            APP.isWeixinOpen = true;
                            downloadWeixinBook(dataJson);
                        } else if (action.equalsIgnoreCase("weixin_download")) {
                            handleDownloadCommand(dataJson);

                        } else if (action.equalsIgnoreCase("weixin_online")) {
                            String url = dataJson.optString("url", "");
                            // A URL accepted by QrHelper.isPort10123Url opens the local-book page,
                            // with the URL and a flag passed in a bundle, instead of an online
                            // page.
                            if (QrHelper.isPort10123Url(url)) {
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("IS_FROM_WIFISENDBOOK", true);
                                bundle.putString("WIFI_SERVER_URL", url);
                                // 打开本地页展示下载
                                PageRouter.startPage(true, APP.getCurrActivity(), PageRouter.pageUrl(LocalBookFragment.class.getSimpleName()), bundle, -1, true);
                            } else {
                                openOnlineUrl(dataJson);
                            }

                        } else if ("addBookShelf".equalsIgnoreCase(action)) {
                            // Only positive BookId values act. The id is then kept in shareBookId,
                            // so a later reportShareJoin for the same book can report it.
                            int bookId = dataJson.optInt("BookId", 0);
                            int type = dataJson.optInt("BookType");
                            String bookName = dataJson.optString("BookName");
                            if (bookId > 0) {
                                // BookType 27 or 26 is added as an album entry built from type,
                                // albumId and albumName. Any other type is added by book id alone.
                                if (type == 27 || type == 26) {
                                    HashMap<String, String> info = new HashMap<String, String>();
                                    info.put("type", String.valueOf(type));
                                    info.put("albumId", String.valueOf(bookId));
                                    info.put("albumName", bookName);
                                    PluginRely.add2Bookshelf(info);

                                } else {
                                    PluginRely.addToBookShelf(bookId);
                                }

                                shareBookId = bookId;
                            }

                        } else {
                            // Any action not handled above is passed, as the full inner JSON
                            // string, to a new JavascriptAction.
                            new JavascriptAction().do_command(returnString);
                        }

                    } else {
                        mOnlineView.getJavascriptAction().do_command(returnString);
                    }

                }

            } else if (data.toLowerCase().contains(HYBRID_SCHEME)) {
                int indexHybrid = data.indexOf(HYBRID_SCHEME);
                int indexWG = data.indexOf("?");
                String hybridUrl = data.substring(indexHybrid + HYBRID_SCHEME.length() + 1, indexWG);
                if (TextUtils.equals(hybridUrl, "author/login")) {
                    WeixinSchemeHandler.authorLogin = true;
                    startLoginActivity(mOnlineView, data, params);
                }
            }

        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Uses the web view's Activity if it has one, otherwise the current activity. It then climbs
     * to the parent of an embedded activity, so the result for request 8451 reaches the outer
     * activity.
     */
    private static void startLoginActivity(CustomWebView mOnlineView, String data, Object... params) {
        Activity activityContext;
        if (mOnlineView != null && mOnlineView.getContext() instanceof Activity) {
            activityContext = (Activity) mOnlineView.getContext();
        } else {
            activityContext = APP.getCurrActivity();
        }
        if (activityContext.getParent() != null) {
            activityContext = activityContext.getParent();
        }
        Intent intent = new Intent(activityContext, LoginActivity.class);
        intent.putExtra("data", data);
        // With no params the launcher type is JSAuthor. If params[0] is the ORDER constant it is
        // ORDER. Any other first param adds no LauncherBy extra.
        if (params == null || params.length < 1) {
            intent.putExtra("LauncherBy", LauncherByType.JSAuthor);
        } else if (params[0] == LauncherByType.ORDER) {
            intent.putExtra("LauncherBy", LauncherByType.ORDER);
        }
        activityContext.startActivityForResult(intent, 8451);
        Util.overridePendingTransition(activityContext, R.anim.push_bottom_in, R.anim.options_panel_out);
    }

    public static void reportShareJoin(int bookid, String bookName) {
        // Reports at most once per share. The event fires only when bookid equals the remembered
        // shareBookId, which is then reset, so a second call for the same book sends nothing.
        if (shareBookId > 0 && bookid == shareBookId) {
            EventMapData mapData = new EventMapData();
            mapData.page_type = "bookshelf";
            mapData.page_name = "\u4e66\u67b6";
            mapData.cli_res_type = "share_join";
            mapData.cli_res_id = String.valueOf(shareBookId);
            mapData.cli_res_name = bookName;
            Util.clickEvent(mapData);

            shareBookId = 0;
        }
    }

    /**
     * If a download task already exists for the path, only a toast is shown. Otherwise: - a file
     * flagged as having failed to open is deleted along with its cache - an existing file is
     * opened at the chapter - for a new file, storage is checked and the work routes by Type.
     * Exceptions are logged.
     */
    private static void downloadWeixinBook(JSONObject data) {
        try {
            String fileName = Util.getLegalFileName(data.optString("FileName", ""));
            String filePath = PATH.getBookDir() + fileName;

            int fileId = data.optInt("FileId");
            String downloadUrl = data.optString("DownloadURL");
            int version = data.optInt("Version");
            boolean drmAuth = data.optBoolean("getDrmAuth", true);// 是否要获取DRM权限 true=获取，false为不获取
            int type = data.optInt("Type", 2);
            // For Type 2, the payload ChapterId is reduced by one, so 3 becomes 2. Every other
            // Type uses -1. A missing Type defaults to 2, and a missing ChapterId becomes -1.
            int ChapterId = type == 2 ? data.optInt("ChapterId", 0) - 1 : -1;

            JSONObject bookCatalogObject = data.optJSONObject("bookCatalog");
            int resourceType = 0;
            String resourceName = "";
            int resourceId = 0;
            int resourceVer = 0;
            // Resource values come from bookCatalog.type and from genreName, genreId and orderId
            // in its nested "data" object. If those objects are absent, the values stay 0 and "".
            if (bookCatalogObject != null) {
                JSONObject bookCatalogData = bookCatalogObject.optJSONObject("data");
                resourceType = bookCatalogObject.optInt("type");
                if (bookCatalogData != null) {
                    resourceName = bookCatalogData.optString("genreName");
                    resourceId = bookCatalogData.optInt("genreId");
                    resourceVer = bookCatalogData.optInt("orderId");
                }
            }

            if (DownloadManager.getInstance().hasTask(filePath)) {
                APP.showToast(APP.getString(R.string.book_download_complete_tip));
            } else {
                // remove a file that previously failed to open
                if (FILE.isExist(filePath) && FILE.isExist(PATH.getBookNameCheckOpenFail(filePath))) {
                    FILE.delete(PATH.getBookCachePathNamePostfix(filePath));
                    FILE.delete(filePath);
                }

                // An existing file skips the storage checks and the download and is read with the
                // flag true. The flag is false when a fresh chapter cache is read below.
                if (FILE.isExist(filePath)) {
                    ChapDownloadManager.sendChapReadMessage(filePath, ChapterId, true);
                } else {
                    if (!StorageUtil.isExternalReady()) {
                        APP.showToast(APP.getString(R.string.tip_sdcard_error));
                        return;
                    }

                    if (!StorageUtil.hasEnoughFreeSpace()) {
                        APP.showToast(APP.getString(R.string.storage_not_min_freeSpcae));
                        return;
                    }

                    // Only Types 2 and 1 act. Any other Type gets through the storage checks and
                    // then does nothing.
                    switch (type) {
                        case 2:
                            // A chapter cache that is not stale is read directly. Otherwise a
                            // chapter download starts unless one is already queued for the same
                            // cache path, and progress is tracked by the returned task id.
                            if (!Ebk3Book.isChapCacheStale(filePath, ChapterId)) {
                                ChapDownloadManager.sendChapReadMessage(filePath, ChapterId, false);
                            } else {
                                String cachePathName = PATH.getChapPathName(fileId, ChapterId);
                                if (ChapDownloadManager.getInstance().hasTask(cachePathName)) {
                                    APP.showToast(R.string.book_download_complete_tip);
                                } else {
                                    String taskId = ChapDownloadManager.getInstance()
                                            .downloadChapWithUrl(fileId, ChapterId,
                                                    filePath, "", downloadUrl);
                                    ChapDownloadManager.showDownloadProgress(
                                            APP.getString(R.string.opening_tip), taskId);
                                }
                            }

                            break;
                        case 1:
                            HashMap<String, Object> extraInfo = new HashMap<String, Object>();
                            extraInfo.put("getDRMAuth", drmAuth);
                            extraInfo.put("bookVersion", version);
                            extraInfo.put("resourceName", resourceName);
                            extraInfo.put("resourceId", resourceId);
                            extraInfo.put("resourceType", resourceType);
                            extraInfo.put("resourceVersion", resourceVer);

                            String path = DownloadManager.getInstance().startBookDownload(fileId, filePath, 0, "", downloadUrl, extraInfo);
                            // Progress is shown only when the returned path is neither downloading
                            // nor waiting. The display is keyed by filePath.
                            if (!DownloadManager.getInstance().isTaskDownloading(path) && !DownloadManager.getInstance().isTaskWaiting(path)) {
                                DownloadManager.showDownloadProgress(APP.getString(R.string.opening_tip), filePath);
                            }
                            break;
                    }
                }
            }

        } catch (Exception e) {
            LOG.e(e);
        }

    }

    /**
     * Carries the fields parsed in downloadBookFromJson to startBookDownload and to the replace
     * dialog. needSendMessage ends up true only when neither a database record nor a file existed
     * for the path.
     */
    private static class BookDownloadInfo {
        public int fileId;
        public boolean drmAuth;
        public String fileName;
        public boolean isChapPack;
        public String downloadUrl;
        public boolean needSendMessage;
        public int bookVersion;
        public int chapterId;
        public BookCatalog bookCatalog;
    }

}
