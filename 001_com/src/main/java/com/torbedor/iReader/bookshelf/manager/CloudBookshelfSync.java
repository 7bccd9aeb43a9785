/*
 * Keeps a single in-memory copy of the bookshelf (top-level entries, folder contents keyed by
 * folder title, recent items) loaded from ShelfDataStore, and syncs it with a cloud backup. Upload
 * flattens the shelf to JSON, passes it through Util.encrypt, compresses it and posts it as a
 * signed multipart form over OkHttp. Restore first fetches a JSON reply whose body is then fetched
 * as compressed bytes, decoded, optionally merged with the current shelf by bookId, written back
 * through replaceShelfEntries and reloaded. An automatic restore result can be parked in an
 * on-disk pending file until resumeSync shows the choice dialog. Flattened book lists built from
 * the shelf feed similar-book queries.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.LoginLauncher;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.APP.ProgressCancelListener;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.bookshelf.item.SimilarityBook;
import com.torbedor.iReader.bookshelf.ui.BookShelfCache;
import com.torbedor.iReader.bookshelf.ui.ShelfItemBean;
import com.torbedor.iReader.cloud3.ui.CloudRestoreDialog;
import com.torbedor.iReader.cloud3.ui.CloudRestoreDialog.ChoiceListener;
import com.torbedor.iReader.core.softUpdate.SoftUpdateDialog;
import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.ZipExtractor;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/** @Description 云同步书架 */
public class CloudBookshelfSync
{

    /**
     * One shelf slot as serialized by fastjson under the names book, folder and item. When
     * itemInfo.type is 2 the slot is a folder whose title keys into folderBooks, and folderBooks
     * here is only filled while uploading or merging; otherwise book holds the single book.
     */
    public static class ShelfEntry
    {
        @JSONField(name = "book")
        public BookItem2 book;

        @JSONField(name = "folder")
        public ArrayList< BookItem2 > folderBooks;

        @JSONField(name = "item")
        public ShelfItemBean          itemInfo;
    }

    /**
     * Index value used by mergeRestoreList, so a current folder book found by id can be removed
     * from the folder list named by folderName.
     */
    private static class FolderBookRef
    {
        public String    folderName;
        public BookItem2 book;
    }

    /**
     * An automatic restore reply held until the shelf can show the dialog. Only body and message
     * are written to the cache file, because fromCache is excluded from serialization;
     * loadPendingRestore sets it to true after reading, which makes a later restore or cancel
     * restart the automatic upload.
     */
    public static class PendingRestore
    {
        @JSONField(serialize = false)
        public boolean fromCache;

        public String  body;
        public String  message;
    }

    public static final String       SHOW_SYNC_TIP                 = "KEY_SHOW_SYNC_TIP";
    public static final String       SHOW_SYNC_RESTORE_TIP_KEY     = "KEY_SHOW_SYNC_RESTORE_TIP";
    /**
     * Prefixed with the user name and an underscore in SPHelperTemp, it stores the date of the
     * last automatic upload, so startSync allows at most one automatic upload per account per day.
     */
    public static final String       AUTO_SYNC_BOOK_DATE_KEY       = "KEY_AUTO_SYNC_BOOK_DATE";

    private static CloudBookshelfSync instance;

    /**
     * Success code checked in the download reply; the upload reply compares against a literal 0
     * with the same meaning.
     */
    private static final int          CODE_SUCCESS                  = 0;

    /**
     * Download reply code for which an empty-backup toast is shown instead of the restore dialog,
     * and only for a manual restore.
     */
    private static final int          RESTORE_EMPTY_CODE            = 20711;

    // 合并方式: 直接恢复, 合并到末尾
    private static final int          TYPE_FIRST                    = 1;
    /**
     * mergeRestoreList only tests for TYPE_FIRST, so TYPE_SECOND and the 0 passed from the merge
     * choice in the dialog both take the merge path.
     */
    private static final int          TYPE_SECOND                   = 2;

    private static final int          FLAG_OFF                      = 0;

    private static final int          FLAG_ON                       = 1;

    /**
     * Appended after URL.appendURLParam on both the upload and the download URL.
     */
    private static final String       SYNC_URL_PARAM                = "&enableSync=1";

    /**
     * Set by the progress-dialog cancel; both HTTP listeners drop every event once it is true.
     * startSync and downloadBackup reset it to false.
     */
    private volatile boolean          restoreCancelled;

    /**
     * Replaced by every download and restore request; the progress cancel listener cancels
     * whichever channel is current when cancel is pressed.
     */
    private HttpChannel               httpChannel;
    /**
     * Guards loadShelfData and loadFolderBooks; the getters read the fields without it.
     */
    private Object                    lock                          = new Object();
    /**
     * Copy-on-write, so for-each loops in the getters iterate a snapshot while mergeRestoreList
     * removes entries from the same list.
     */
    private volatile CopyOnWriteArrayList< ShelfEntry >           shelfItems;
    /**
     * Folder title to the books inside that folder, as returned by shelfDataStore and refreshed
     * per folder by loadFolderBooks.
     */
    private ConcurrentHashMap< String, CopyOnWriteArrayList< BookItem2 >> folderBooks;
    private volatile CopyOnWriteArrayList< ShelfEntry >           recentItems;

    // -------------------- 数据源抽象层 --------------------
    /** 数据加载状态标志: true表示需要重新加载数据, false表示数据已加载 */
    private volatile boolean        dataStale     = true;

    /**
     * Source of every reload; a restore writes the result back through replaceShelfEntries and
     * then reloads the three fields from it.
     */
    private ShelfDataStore          shelfDataStore = new ShelfDataStore();

    /**
     * True after resumeSync and false after pauseSync. While false an automatic restore reply is
     * parked in pendingRestore; while true it goes straight to the dialog, and a finished restore
     * also sends message 10112.
     */
    private boolean                 restoreDeferred;
    private PendingRestore          pendingRestore;
    /**
     * Update dialog held back by deferUpdateCallback while the restore dialog is open; shown once
     * and cleared after the user makes a choice.
     */
    private SoftUpdateDialog        updateCallback;
    /**
     * True from the moment a restore dialog is shown until its choice listener runs; read by
     * deferUpdateCallback.
     */
    private boolean                 dialogShowing;

    /**
     * Lazy creation with a second null check inside the class lock, so two threads racing on the
     * first call create one instance.
     */
    public static CloudBookshelfSync getInstance()
    {
        if (instance == null)
        {
            synchronized (CloudBookshelfSync.class)
            {
                if (instance == null)
                {
                    instance = new CloudBookshelfSync();
                }
            }
        }
        return instance;
    }

    private CloudBookshelfSync()
    {
    }

    /** 加载书架数据 */
    private void loadShelfData()
    {
        // The three fields come from the same load while lock is held; clearing dataStale last
        // makes the next ensureLoaded skip reloading.
        synchronized (lock)
        {
            shelfDataStore.load();
            shelfItems = shelfDataStore.getShelfItems();
            folderBooks = shelfDataStore.getFolderBooks();
            recentItems = shelfDataStore.getRecentItems();
            dataStale = false;
        }
    }

    /** 确保数据已加载，如果数据脏则重新加载 */
    public void ensureLoaded()
    {
        // PriceRemindCache is refreshed only when a reload actually happened, not on every call.
        if (dataStale)
        {
            loadShelfData();
            PriceRemindCache.getInstance().syncRemindBooks();
        }
    }

    /** 判断数据是否过期（需要重新加载） */
    public boolean isDataStale()
    {
        return dataStale;
    }

    /** 标记数据为过期，下次访问时会重新加载 */
    public void markDataStale()
    {
        // Existing lists stay in place, so the getters keep returning the old data until
        // ensureLoaded runs.
        dataStale = true;
    }

    public ShelfEntry getShelfItem(int position)
    {
        // A position out of range, or a shelf that was never loaded, yields null instead of
        // throwing.
        if (shelfItems != null && position >= 0 && position < shelfItems.size())
        {
            return shelfItems.get(position);
        }
        return null;
    }

    public ShelfEntry getRecentItem(int position)
    {
        if (recentItems != null && position >= 0 && position < recentItems.size())
        {
            return recentItems.get(position);
        }

        return null;
    }

    public CopyOnWriteArrayList< BookItem2 > getFolderBooks(String folderName)
    {
        // Null both when nothing is loaded and when no folder has that title.
        return folderBooks == null ? null : folderBooks.get(folderName);
    }

    public int getShelfItemCount()
    {
        return shelfItems == null ? 0 : shelfItems.size();
    }

    public int getRecentItemCount()
    {
        return recentItems == null ? 0 : recentItems.size();
    }

    /** 统计书架上的书籍总数（包括文件夹内的书） */
    public int getTotalBookCount()
    {
        // Counts books rather than slots: for a folder holding 3 books plus two single books the
        // result is 5. Entries without itemInfo are skipped, and a folder whose title has no list
        // adds 0.
        if (shelfItems == null)
        {
            return 0;
        }
        int totalCount = 0;
        for (ShelfEntry item : shelfItems)
        {
            if (item != null && item.itemInfo != null)
            {
                if (item.itemInfo.type == 2)
                {
                    CopyOnWriteArrayList< BookItem2 > list = getFolderBooks(item.itemInfo.title);
                    if (list != null)
                    {
                        totalCount += list.size();
                    }
                }
                else
                {
                    totalCount++;
                }
            }
        }
        return totalCount;
    }

    public void setBookSelected(int bookId, boolean isSelected)
    {
        // Walks every book the data store holds and sets isLocalBook to isSelected on each book
        // whose id equals bookId and to false on all others, so a previous selection is cleared in
        // the same pass.
        CopyOnWriteArrayList< BookItem2 > allBook = shelfDataStore.getAllBooks();
        if (allBook == null)
        {
            return;
        }
        for (int i = 0; i < allBook.size(); i++)
        {
            BookItem2 item = allBook.get(i);
            item.isLocalBook = bookId == item.bookId ? isSelected : false;
        }
    }

    public CopyOnWriteArrayList< BookItem2 > loadFolderBooks(String folderName)
    {
        synchronized (lock)
        {
            // Always queries the store afresh; the result is cached under the folder name only
            // when the folder map exists, but it is returned either way.
            CopyOnWriteArrayList< BookItem2 > books = shelfDataStore.queryFolderBooks(folderName);
            if (folderBooks != null)
            {
                folderBooks.put(folderName, books);
            }
            return books;
        }
    }

    public void startSync(final boolean isAuto)
    {
        boolean needSync = true;
        restoreCancelled = false;
        // An empty or unloaded shelf is loaded first so buildUploadJson has entries to read.
        if (shelfItems == null || shelfItems.size() == 0)
        {
            loadShelfData();
        }
        if (isAuto)
        {
            String currentDate = DATE.getDateYMD();
            String accountName = Account.getInstance().getUserName();
            String lastSyncDate = SPHelperTemp.getInstance().getString(accountName + "_" + AUTO_SYNC_BOOK_DATE_KEY, "");
            // A stored threshold of 0 is treated as no threshold: with 0 stored, autoSyncNum
            // becomes Integer.MAX_VALUE and any real book count is below it, so the automatic
            // upload is skipped.
            int autoSyncNum = SPHelper.getInstance().getInt("KEY_BOOKSYNC_AUTO_UPLOAD_NUM", Integer.MAX_VALUE);
            autoSyncNum = autoSyncNum == 0 ? Integer.MAX_VALUE : autoSyncNum;
            // An automatic upload is skipped when one already ran today for this user or when the
            // shelf holds fewer books than the threshold, e.g. 8 books against a threshold of 10.
            if (currentDate.equals(lastSyncDate) || shelfDataStore.getBookCount() < autoSyncNum)
            {
                needSync = false;
            }
        }

        if (needSync)
        {
            if (isAuto)
            {
                // 自动同步时仅在已有会话的情况下上传
                if (Account.getInstance().hasSession())
                {
                    uploadBackup(isAuto);
                }
            }
            else
            {
                // A manual upload goes through the login launcher, which runs the upload once the
                // user is logged in; the arguments 0, 500 and false are passed as they are.
                LoginLauncher.runIfLoggedIn(APP.getCurrActivity(), new Runnable()
                {
                    @Override
                    public void run()
                    {
                        uploadBackup(isAuto);
                    }
                }, 0, 500, false, LauncherByType.CloudSync);
            }
        }
    }

    private void uploadBackup(final boolean isAuto)
    {
        // An empty shelf ends the upload here; only a manual upload tells the user.
        if (shelfDataStore.getBookCount() == 0)
        {
            if (!isAuto)
            {
                APP.showToast(R.string.bookshelf_sync_book_empty);
            }
            return;
        }
        byte[] bodyBytes = null;

        if (!isAuto)
        {
            ArrayMap< String, String > arg = new ArrayMap< String, String >();
            arg.put("page_type", "backup");
            arg.put("cli_res_type", "backup");
            arg.put("status", "begin");
            // 点击同步书架显示
            BEvent.clickEvent(arg, true, null);
        }

        // Null means no entry carried a nonzero bookId, and the upload ends without a request.
        String body = buildUploadJson();

        if (body != null)
        {
            try
            {
                // UTF-8 is a charset every Java platform must support, so the catch only logs.
                bodyBytes = ZipExtractor.compress(body.getBytes("UTF-8"));
            }
            catch (UnsupportedEncodingException e)
            {
                LOG.E("log", e.getMessage());
            }
        }
        else
        {
            return;
        }

        String url = URL.appendURLParam(URL.URL_BOOKSHELF_UPLOAD) + SYNC_URL_PARAM;
        RequestBody rqbody = RequestBody.create(MediaType.parse("application/octet-stream"), bodyBytes);
        // The compressed bytes go in the form part named file with the file name a.gzip; the
        // signed parameters are added as further form fields below.
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", "a.gzip", rqbody);

        // The MD5 of the compressed bytes is sent as fileSign; an empty hash or an empty user name
        // ends the upload before any request.
        String md5 = MD5.fileMD5(new ByteArrayInputStream(bodyBytes));
        ArrayMap< String, String > params = new ArrayMap< String, String >();

        String account = Account.getInstance().getUserName();
        if (TextUtils.isEmpty(md5) || TextUtils.isEmpty(account))
            return;
        params.put("fileSign", md5);
        params.put("usr", account);
        // signParams adds its signature into params before the loop copies every key into the
        // form.
        BaseAccountLogin.signParams(params);
        for (String key : params.keySet())
        {
            builder.addFormDataPart(key, params.get(key));
        }

        Request request = new Request.Builder().url(url).post(builder.build()).build();
        // A fresh client per upload with a 10-second connect and a 15-second write timeout.
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).writeTimeout(15, TimeUnit.SECONDS).build();
        Call call = client.newCall(request);

        // Both callbacks run on OkHttp's background thread. The automatic path records today's
        // date on any HTTP response, since it does not read the reply.
        call.enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                if (!isAuto)
                {
                    APP.hideProgressDialog();
                    APP.showToast(R.string.online_net_error_tip);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                if (!isAuto)
                {
                    try
                    {
                        APP.hideProgressDialog();
                        // A reply code of 0 shows the success toast; any other code shows the
                        // server's msg text.
                        JSONObject object = new JSONObject(response.body().string());
                        int code = object.optInt("code");
                        if (code == 0)
                        {
                            APP.showToast(R.string.bookshelf_sync_backup_success);
                        }
                        else
                        {
                            String msg = object.optString("msg");
                            APP.showToast(msg);
                        }
                    }
                    catch (JSONException e)
                    {
                        LOG.E("log", e.getMessage());
                    }

                    // The finish event is sent after the reply is handled, including when the JSON
                    // could not be parsed.
                    ArrayMap< String, String > arg = new ArrayMap< String, String >();
                    arg.put("page_type", "backup");
                    arg.put("cli_res_type", "backup");
                    arg.put("status", "finish");
                    BEvent.clickEvent(arg, true, null);
                }
                else
                {
                    // 自动同步成功
                    SPHelperTemp.getInstance().setString(Account.getInstance().getUserName() + "_" + AUTO_SYNC_BOOK_DATE_KEY,
                            DATE.getDateYMD());
                }
            }
        });

        // This toast appears as soon as the call is queued, before any reply arrives.
        if (!isAuto)
        {
            APP.showToast(APP.getString(R.string.bookshelf_sync_backuping));
        }
    }

    public void startRestore(final boolean isAuto)
    {
        // Restores only run through the login launcher, for both manual and automatic calls.
        LoginLauncher.runIfLoggedIn(APP.getCurrActivity(), new Runnable()
        {
            public void run()
            {
                downloadBackup(isAuto);
            }
        }, 0, 500, false, LauncherByType.CloudSync);
    }

    private void downloadBackup(final boolean isAuto)
    {
        restoreCancelled = false;
        if (!isAuto)
        {
            // Only a manual restore shows a progress dialog; cancelling it sets restoreCancelled
            // so late events are ignored, and cancels the current channel.
            APP.showProgressDialog("", new ProgressCancelListener()
            {
                public void onCancel(Object extra)
                {
                    restoreCancelled = true;
                    httpChannel.cancel();
                }
            });
        }

        // The listener treats event 0 as failure and event 5 as a text reply; other events are
        // ignored.
        httpChannel = new HttpChannel();
        httpChannel.setListener(new HttpEventListener()
        {
            @Override
            public void onHttpEvent(HttpRequestTask request, int event, Object data)
            {
                if (restoreCancelled)
                    return;

                switch (event)
                {
                    case 0:
                        // Hidden for automatic restores as well, though only a manual restore
                        // shows the toast.
                        APP.hideProgressDialog();
                        if (!isAuto)
                        {
                            APP.showToast(R.string.online_net_error_tip);
                        }
                        break;
                    case 5:
                        int code = -1;
                        String body = null;
                        String message = null;

                        // 判断json数据后提示是否恢复
                        APP.hideProgressDialog();
                        try
                        {
                            // If parsing fails, code stays -1 and the reply falls through to the
                            // failure branch.
                            JSONObject object = new JSONObject((String) data);
                            code = object.optInt("code");
                            body = object.optString("body");
                            message = object.optString("msg");
                        }
                        catch (JSONException e)
                        {
                            LOG.E("log", e.getMessage());
                        }
                        if (code == RESTORE_EMPTY_CODE)
                        {
                            if (!isAuto)
                                APP.showToast(R.string.bookshelf_sync_restore_book_empty);
                        }
                        else if (code == CODE_SUCCESS)
                        {
                            // The isAuto flag is passed on as isBookshelf. An automatic reply
                            // arriving while restoreDeferred is false is persisted to the cache
                            // file instead of opening a dialog; a manual reply, or an automatic
                            // one while deferred, opens the dialog at once.
                            if (isAuto && !restoreDeferred)
                            {
                                pendingRestore = new PendingRestore();
                                pendingRestore.body = body;
                                pendingRestore.message = message;
                                savePendingRestore();
                            }
                            else
                            {
                                showRestoreDialog(message, body, false, isAuto);
                            }
                        }
                        else
                        {
                            if (!isAuto)
                                APP.showToast(APP.getString(R.string.bookshelf_sync_restore_fail));
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        String url = URL.appendURLParam(URL.URL_BOOKSHELF_DOWNLOAD) + SYNC_URL_PARAM;
        // The same channel is cancelled by the progress dialog if the user backs out.
        httpChannel.get2(url);
    }

    /**
     * Copies mFile into uuid and mCoverPath into localPath on the first single-book entry with the
     * same id; only if none matches are folder books searched. It stops at the first match and
     * relies on shelfItems and folderBooks having been loaded.
     */
    public void updateBookFile(BookItem book)
    {
        for (ShelfEntry item : shelfItems)
        {
            if (item.itemInfo.type == 1 && book.mBookID == item.book.bookId)
            {
                item.book.uuid = book.mFile;
                item.book.localPath = book.mCoverPath;
                return;
            }
        }
        for (CopyOnWriteArrayList< BookItem2 > list : folderBooks.values())
        {
            for (BookItem2 childBook : list)
            {
                if (childBook.bookId == book.mBookID)
                {
                    childBook.uuid = book.mFile;
                    childBook.localPath = book.mCoverPath;
                    return;
                }
            }
        }
    }

    private void restoreFromBackup(String body, final int restoreType, final boolean fromCache, final boolean isBookshelf)
    {
        ArrayMap< String, String > arg = new ArrayMap< String, String >();
        arg.put("page_type", "recovery");
        arg.put("cli_res_type", "recovery");
        arg.put("status", "begin");
        BEvent.clickEvent(arg, true, null);

        APP.showToast(R.string.bookshelf_sync_restoring);
        // The body text from the download reply is used as the address of the compressed backup
        // file.
        final String url = body;
        httpChannel = new HttpChannel();
        httpChannel.setListener(new HttpEventListener()
        {

            @Override
            public void onHttpEvent(HttpRequestTask task, int event, Object data)
            {
                if (restoreCancelled)
                    return;
                int resId = R.string.bookshelf_sync_restore_fail;
                switch (event)
                {
                    // Event 0 is treated as failure, with a different message when the restore
                    // came from the bookshelf.
                    case 0:
                        APP.showToast(isBookshelf ? R.string.bookshelf_sync_restore_bookshelf_fail : resId);
                        break;
                    case 6:
                        try
                        {
                            // Event 6 carries the raw bytes: they are decompressed, decoded as
                            // UTF-8, passed through Util.encrypt and parsed as ShelfEntry objects
                            // before merging.
                            byte[] bodyBytes = ZipExtractor.decompress((byte[]) data);
                            List< ShelfEntry > newEntries = mergeRestoreList(
                                    JSON.parseArray(Util.encrypt(new String(bodyBytes, "UTF-8")), ShelfEntry.class), restoreType);
                            shelfDataStore.replaceShelfEntries(newEntries);
                            // Reloading after the store write replaces shelfItems, folderBooks and
                            // recentItems that mergeRestoreList has just edited.
                            loadShelfData();
                            APP.hideProgressDialog();
                            APP.showToast(isBookshelf ? R.string.bookshelf_sync_restore_success_tip2 : R.string.bookshelf_sync_restore_success);
                            if (restoreDeferred)
                            {
                                APP.sendEmptyMessage(10112);
                            }

                            ArrayMap< String, String > arg = new ArrayMap< String, String >();
                            arg.put("page_type", "recovery");
                            arg.put("cli_res_type", "recovery");
                            arg.put("status", "finish");
                            BEvent.clickEvent(arg, true, null);

                            // A restore triggered from the cached pending reply restarts the
                            // automatic upload afterwards.
                            if (fromCache)
                            {
                                startSync(true);
                            }
                        }
                        catch (Exception e)
                        {
                            LOG.E("log", e.getMessage());
                            APP.showToast(isBookshelf ? R.string.bookshelf_sync_restore_bookshelf_fail : resId);
                        }
                        break;
                    default:
                        break;
                }
            }

        });

        httpChannel.getIdentity(url);
    }

    /** 构造用于备份上传的数据 */
    private String buildUploadJson()
    {
        // Builds the upload list in shelf order: a folder keeps only children with a nonzero
        // bookId and is dropped when none remain, e.g. children with ids 0 and 12 upload as just
        // 12. The filtered list is assigned to the live entry's folderBooks so fastjson writes it.
        ArrayList< ShelfEntry > itemList = new ArrayList< ShelfEntry >();
        for (int i = 0; i < shelfItems.size(); i++)
        {
            ShelfEntry item = shelfItems.get(i);
            if (item.itemInfo.type == 2)
            {
                CopyOnWriteArrayList< BookItem2 > children = folderBooks.get(item.itemInfo.title);
                if (children != null)
                {
                    ArrayList< BookItem2 > filteredChildren = new ArrayList<>();
                    for (int j = 0; j < children.size(); j++)
                    {
                        if (children.get(j).bookId != 0)
                        {
                            filteredChildren.add(children.get(j));
                        }
                    }
                    if (filteredChildren.size() > 0)
                    {
                        item.folderBooks = filteredChildren;
                        itemList.add(item);
                    }
                }
            }
            else if (item.book.bookId != 0)
            {
                itemList.add(item);
            }
        }
        if (itemList.size() == 0)
        {
            return null;
        }
        else
        {
            // The JSON text is passed through Util.encrypt before it is compressed by
            // uploadBackup.
            return Util.encrypt(JSON.toJSONString(itemList));
        }
    }

    /**
     * 恢复备份 type=1: 直接恢复, 其他: 与当前书架合并, 当前书架上其余的书放到末尾
     */
    private List< ShelfEntry > mergeRestoreList(List< ShelfEntry > itemInfoArray, final int type)
    {
        // Replace mode returns the backup list as it is, with no filtering of book types.
        if (type == TYPE_FIRST)
        {
            return itemInfoArray;
        }
        // With nothing in the backup, or no current shelf, the current shelf list itself is
        // returned, so replaceShelfEntries rewrites the shelf unchanged.
        if (itemInfoArray == null || itemInfoArray.size() == 0 || shelfItems == null)
        {
            return shelfItems;
        }

        // Backup folder title to its filtered book list, so a current folder with the same title
        // can later be merged into the backup folder.
        HashMap< String, ArrayList< BookItem2 >> invalidateFolder = new HashMap<>();

        // 去掉无效书籍
        for (int i = itemInfoArray.size() - 1; i >= 0; i--)
        {
            // The loop runs backwards so remove(i) never shifts an index still to be visited.
            // Books with a bookType above 27 are dropped, a folder left with no books is dropped,
            // and surviving folders are recorded in invalidateFolder.
            ShelfEntry entry = itemInfoArray.get(i);
            if (entry.itemInfo.type == 2)
            {
                ArrayList< BookItem2 > child = entry.folderBooks;
                for (int j = child.size() - 1; j >= 0; j--)
                {
                    if (child.get(j).bookType > 27)
                    {
                        child.remove(j);
                    }
                }
                if (child.size() > 0)
                {
                    invalidateFolder.put(entry.itemInfo.title, child);
                }
                else
                {
                    itemInfoArray.remove(i);
                }
            }
            else if (entry.book.bookType > 27)
            {
                itemInfoArray.remove(i);
            }
        }

        // Current single books with a nonzero id, keyed by bookId; a later entry with the same id
        // overwrites an earlier one.
        SparseArray< ShelfEntry > shelfBooksPosMap = new SparseArray<>(shelfItems.size());
        // 当前书架文件夹中书籍的索引: bookId -> (文件夹名, 书)
        SparseArray< FolderBookRef > shelfFolderBookPosMap = new SparseArray<>(folderBooks.size() * 2);

        for (ShelfEntry item : shelfItems)
        {
            if (item.itemInfo.type == 1 && item.book.bookId != 0)
            {
                shelfBooksPosMap.put(item.book.bookId, item);
            }
        }
        // Only folder books with a positive id are indexed; as with the shelf map, the last book
        // seen for an id wins.
        for (String folderName : folderBooks.keySet())
        {
            for (BookItem2 child : folderBooks.get(folderName))
            {
                if (child.bookId > 0)
                {
                    FolderBookRef ref = new FolderBookRef();
                    ref.folderName = folderName;
                    ref.book = child;
                    shelfFolderBookPosMap.put(child.bookId, ref);
                }
            }
        }

        // For each backup slot, a book found on the current shelf replaces the backup copy in
        // place and is removed from its current spot, so after the loop shelfItems and the folder
        // lists hold only books absent from the backup. Example: backup [3, 7], shelf [7, 9] gives
        // [3, current 7] here and leaves 9 for the append step.
        int shelfEndPos = 0;
        int sz = itemInfoArray.size();
        for (int i = 0; i < sz; i++)
        {
            // 如果書架和文件夾裏所有的書都恢復到了原來的位置, 則直接退出
            if (shelfBooksPosMap.size() <= 0 && shelfFolderBookPosMap.size() <= 0)
            {
                break;
            }
            ShelfEntry item = itemInfoArray.get(i);
            if (item.itemInfo.type == 2)
            {
                ArrayList< BookItem2 > child = itemInfoArray.get(i).folderBooks;
                for (int j = 0; j < child.size(); j++)
                {
                    BookItem2 item2 = child.get(j);
                    int bookPos = shelfBooksPosMap.indexOfKey(item2.bookId);
                    if (bookPos >= 0)
                    {
                        // 从書架上搜索到了在文件夾裏面存在的書
                        ShelfEntry retoreItem = shelfBooksPosMap.valueAt(bookPos);
                        // The matched id is removed from the index so the early-exit check above
                        // can see when all current books are placed.
                        shelfBooksPosMap.remove(item2.bookId);
                        shelfItems.remove(retoreItem);
                        // Adding at j and removing j + 1 swaps the slot's contents while keeping
                        // its position within the backup folder.
                        child.add(j, retoreItem.book);
                        child.remove(j + 1);
                    }
                    else
                    {
                        int folderBookPos = shelfFolderBookPosMap.indexOfKey(item2.bookId);
                        if (folderBookPos >= 0)
                        {
                            // 从文件夹里面搜索到了在文件夹裏面存在的書
                            FolderBookRef folderBookRef = shelfFolderBookPosMap.valueAt(folderBookPos);
                            shelfFolderBookPosMap.remove(item2.bookId);
                            // Removing the book from its current folder keeps the append step from
                            // adding it a second time.
                            folderBooks.get(folderBookRef.folderName).remove(folderBookRef.book);
                            child.add(j, folderBookRef.book);
                            child.remove(j + 1);
                        }
                    }
                }
            }
            else
            {
                int bookPos = shelfBooksPosMap.indexOfKey(item.book.bookId);
                if (bookPos >= 0)
                {
                    ShelfEntry retoreItem = shelfBooksPosMap.valueAt(bookPos);
                    shelfBooksPosMap.remove(item.book.bookId);
                    shelfItems.remove(retoreItem);
                    itemInfoArray.add(i, retoreItem);
                    itemInfoArray.remove(i + 1);
                }
                else
                {
                    int folderBookPos = shelfFolderBookPosMap.indexOfKey(item.book.bookId);
                    if (folderBookPos >= 0)
                    {
                        FolderBookRef folderBookRef = shelfFolderBookPosMap.valueAt(folderBookPos);
                        shelfFolderBookPosMap.remove(item.book.bookId);
                        folderBooks.get(folderBookRef.folderName).remove(folderBookRef.book);
                        // A current folder book that the backup has as a single slot becomes a new
                        // single-book entry holding the current object.
                        ShelfEntry newEntry = new ShelfEntry();
                        newEntry.book = folderBookRef.book;
                        newEntry.itemInfo = new ShelfItemBean();
                        newEntry.itemInfo.type = 1;
                        itemInfoArray.add(i, newEntry);
                        itemInfoArray.remove(i + 1);
                    }
                }
            }
        }

        // Appends what is left of the current shelf: single books go to the end; a folder's
        // remaining books are copied and, if the backup already has a folder with that title,
        // added to its end. Example: backup folder A with ids 1 and 2 and current folder A left
        // with 5 becomes 1, 2, 5.
        for (int i = shelfEndPos; i < shelfItems.size(); i++)
        {
            ShelfEntry item = shelfItems.get(i);
            if (item.itemInfo.type == 1)
            {
                itemInfoArray.add(item);
            }
            else if (item.itemInfo.type == 2)
            {
                // 复制一个文件夹里面的书
                item.folderBooks = copyBookList(folderBooks.get(item.itemInfo.title));

                if (invalidateFolder.containsKey(item.itemInfo.title))
                {
                    invalidateFolder.get(item.itemInfo.title).addAll(item.folderBooks);
                }
                else if (item.folderBooks.size() > 0)
                {
                    // A current folder absent from the backup is appended only if it still holds
                    // books after the loop above.
                    itemInfoArray.add(item);
                }
            }
        }
        return itemInfoArray;
    }

    /**
     * Copies the references, not the BookItem2 objects, into an ArrayList that can be stored in
     * ShelfEntry.folderBooks; null in gives null out.
     */
    private ArrayList< BookItem2 > copyBookList(CopyOnWriteArrayList< BookItem2 > books)
    {
        if (books == null)
            return null;
        ArrayList< BookItem2 > result = new ArrayList< BookItem2 >();
        for (BookItem2 book : books)
        {
            result.add(book);
        }
        return result;
    }

    public static String getCoverUrl(int bookType, int bookId)
    {
        String url;
        // Types 26 and 27 use the voice cover URL with type=2 and type=1; every other type uses
        // the book cover URL, except that bookId 0 yields an empty string.
        switch (bookType)
        {
            case 26:
                url = URL.URL_VOICE_COVER + bookId + "&type=2";
                break;
            case 27:
                url = URL.URL_VOICE_COVER + bookId + "&type=1";
                break;
            default:// 书籍封面
                if (bookId == 0)
                {
                    url = "";
                }
                else
                {
                    url = URL.URL_COVER_DOWNLOAD + bookId;
                }
                break;
        }
        // Only a non-empty URL gets the p5 screen-type parameter; e.g. type 27, id 100 gives
        // URL_VOICE_COVER + 100&type=1&p5= followed by the LCD type.
        if (TextUtils.isEmpty(url))
        {
            url = "";
        }
        else
        {
            url += "&p5=" + DeviceInfor.getLCDType();
        }

        return url;
    }

    public void resumeSync()
    {
        // From here on automatic restore replies open the dialog directly instead of being parked.
        restoreDeferred = true;
        if (pendingRestore != null)
        {
            // The parked reply is shown as a bookshelf dialog, carrying fromCache so declining
            // restarts the automatic upload.
            showRestoreDialog(pendingRestore.message, pendingRestore.body, pendingRestore.fromCache, true);
            clearPendingRestore();
        }
    }

    private void showRestoreDialog(String message, final String body, final boolean fromCache, final boolean isBookshelf)
    {
        // Loading first means the empty-shelf check below reflects stored data rather than a
        // never-loaded list.
        if (shelfItems == null || shelfItems.size() == 0)
        {
            loadShelfData();
        }
        CloudRestoreDialog restoreDialog = new CloudRestoreDialog();

        // With an empty shelf there is nothing to merge: from the bookshelf the dialog offers only
        // choice 3, a full replace, and from the settings page the backup is applied directly
        // without asking.
        if (shelfItems == null || shelfItems.size() == 0)
        {
            if (isBookshelf)
            {
                dialogShowing = true;
                GlobalFieldRely.isShowShelfSync = true;
                restoreDialog.show(false, message, new ChoiceListener()
                {
                    @Override
                    public void onChoice(int cancelType)
                    {
                        boolean toImport = false;
                        String extra = "";
                        if (cancelType == 3)
                        {
                            toImport = true;
                            restoreFromBackup(body, TYPE_FIRST, fromCache, isBookshelf);
                            extra = "recovery";
                        }
                        else if (cancelType == 1)
                        {
                            extra = "cancel";
                        }

                        // Declining a cached reply restarts the automatic upload, which the cached
                        // path otherwise runs after a restore.
                        if (!toImport && fromCache)
                        {
                            startSync(true);
                        }
                        reportSyncEvent(isBookshelf, extra, "同步书籍备份弹窗2");
                        dialogShowing = false;
                        GlobalFieldRely.isShowShelfSync = false;
                        // An update dialog deferred while this dialog was open is shown now, once.
                        if (updateCallback != null)
                        {
                            updateCallback.show();
                            updateCallback = null;
                        }
                    }
                }, null);
                // Exposure event for the dialog, sent when it is shown rather than when it closes.
                ArrayMap< String, String > arg = new ArrayMap< String, String >();
                arg.put("page_type", isBookshelf ? "bookshelf-书架" : "backup_set-书籍备份设置页面");
                arg.put("page_name", isBookshelf ? "书架" : "书籍备份设置页面");
                arg.put("cli_res_type", "expose");
                arg.put("block_type", "window");
                arg.put("block_name", "同步书籍备份弹窗2");
                BEvent.showEvent(arg, true, null);
            }
            else
            {
                restoreFromBackup(body, TYPE_FIRST, fromCache, isBookshelf);
            }
        }
        else
        {
            dialogShowing = true;
            GlobalFieldRely.isShowShelfSync = true;
            // With books on the shelf, choice 2 merges the backup into the current order, choice 3
            // replaces the shelf, and choice 1 only cancels.
            restoreDialog.show(true, message, new ChoiceListener()
            {
                @Override
                public void onChoice(int cancelType)
                {
                    boolean toImport = false;
                    String extra = "";
                    if (cancelType == 2)
                    {
                        toImport = true;
                        // Type 0 is not TYPE_FIRST, so mergeRestoreList takes its merge path.
                        restoreFromBackup(body, 0, fromCache, isBookshelf);
                        extra = "hold";
                    }
                    else if (cancelType == 3)
                    {
                        toImport = true;
                        restoreFromBackup(body, TYPE_FIRST, fromCache, isBookshelf);
                        extra = "empty";
                    }
                    else if (cancelType == 1)
                    {
                        extra = "cancel";
                    }
                    // 重新启动自动上传
                    if (!toImport && fromCache)
                    {
                        startSync(true);
                    }
                    reportSyncEvent(isBookshelf, extra, "同步书籍备份弹窗1");
                    dialogShowing = false;
                    GlobalFieldRely.isShowShelfSync = false;
                    if (updateCallback != null)
                    {
                        updateCallback.show();
                        updateCallback = null;
                    }
                }
            }, null);
            ArrayMap< String, String > arg = new ArrayMap< String, String >();
            arg.put("page_type", isBookshelf ? "bookshelf-书架" : "backup_set-书籍备份设置页面");
            arg.put("page_name", isBookshelf ? "书架" : "书籍备份设置页面");
            arg.put("cli_res_type", "expose");
            arg.put("block_type", "window");
            arg.put("block_name", "同步书籍备份弹窗1");
            BEvent.showEvent(arg, true, null);
        }
        // Runs right after the dialog is shown, so the parked reply and its cache file are gone
        // before the user chooses.
        clearPendingRestore();
    }

    private void reportSyncEvent(boolean isBookshelf, String clickType, String blockName)
    {
        // Shared click report for both dialog variants; clickType is empty when the dialog closes
        // with a choice none of the branches recognise.
        ArrayMap< String, String > arg = new ArrayMap< String, String >();
        arg.put("cli_res_type", clickType);
        arg.put("page_type", isBookshelf ? "bookshelf-书架" : "backup_set-书籍备份设置页面");
        arg.put("page_name", isBookshelf ? "书架" : "书籍备份设置页面");
        arg.put("block_type", "window");
        arg.put("block_name", blockName);
        BEvent.clickEvent(arg, true, null);
    }

    public void pauseSync()
    {
        // Later automatic restore replies are parked in pendingRestore until resumeSync is called
        // again.
        restoreDeferred = false;
    }

    public void loadPendingRestore()
    {
        try
        {
            // The cache file is read, passed through Util.encrypt and parsed; the file is deleted
            // only if no exception occurred first. A parsed reply is flagged fromCache.
            pendingRestore = JSON.parseObject(Util.encrypt(FILE.read(PATH.getCloudCachePath())), PendingRestore.class);
            if (pendingRestore != null)
            {
                pendingRestore.fromCache = true;
            }
            FILE.delete(PATH.getCloudCachePath());
        }
        catch (Exception e)
        {
            LOG.E("log", e.getMessage());
        }

        // With nothing parked, an automatic upload runs instead; with a reply parked, resumeSync
        // is expected to show it.
        if (pendingRestore == null)
        {
            startSync(true);
        }
    }

    public void clearPendingRestore()
    {
        pendingRestore = null;
        // Clears both the in-memory reply and its file, so loadPendingRestore finds nothing on the
        // next start.
        FILE.delete(PATH.getCloudCachePath());
    }

    public void savePendingRestore()
    {
        if (pendingRestore != null)
        {
            // Parent folders are created first so writeFile can create the cache file.
            new File(PATH.getCloudCachePath()).getParentFile().mkdirs();
            FILE.writeFile(Util.encrypt(JSON.toJSONString(pendingRestore)).getBytes(), PATH.getCloudCachePath());
        }
    }

    public void onLaunch(LauncherByType launcherByType)
    {
        // Any parked reply is dropped, and an automatic restore follows unless the launch came
        // from cloud sync itself.
        clearPendingRestore();
        if (launcherByType != LauncherByType.CloudSync)
        {
            startRestore(true);
        }
    }

    public void cancelSync()
    {
        clearPendingRestore();
    }

    /**
     * Returns true when the caller may show the update dialog now; while a restore dialog is open
     * it stores the callback, keeping only the latest, and returns false.
     */
    public boolean deferUpdateCallback(SoftUpdateDialog callback)
    {
        if (!dialogShowing)
        {
            return true;
        }
        updateCallback = callback;
        return false;
    }

    public static boolean isFolderEntry(ShelfEntry shelfEntry)
    {
        // Folder test that tolerates a null entry or a missing itemInfo.
        return shelfEntry != null && shelfEntry.itemInfo != null && shelfEntry.itemInfo.type == 2;
    }

    public List< SimilarityBook > getSimilarBooks(int bookSize)
    {
        // Returns at most bookSize candidates in shelf order, with each folder's books inlined
        // where the folder sits; position is the index within the result, and bookSize 0 gives an
        // empty list.
        List< SimilarityBook > list = new ArrayList< SimilarityBook >();
        if (shelfItems == null || shelfItems.size() <= 0)
            return list;
        int count = 0;
        for (int i = 0, size = shelfItems.size(); i < size; i++)
        {
            if (count >= bookSize)
                return list;
            ShelfEntry entry = shelfItems.get(i);
            if (entry.itemInfo != null && entry.itemInfo.type == 2)
            {
                // 文件夹
                CopyOnWriteArrayList< BookItem2 > books = getFolderBooks(entry.itemInfo.title);
                if (books != null && books.size() > 0)
                {
                    for (int j = 0; j < books.size(); j++)
                    {
                        if (count >= bookSize)
                        {
                            return list;
                        }
                        BookItem2 book = books.get(j);
                        if (isSimilarCandidate(book))
                        {
                            SimilarityBook bean = new SimilarityBook();
                            bean.bookId = book.bookId;
                            bean.bookName = book.bookName;
                            bean.bookAuthor = book.author;
                            bean.bookCoverPath = book.localPath;
                            bean.position = count;
                            bean.bookType = book.bookType;
                            count++;
                            list.add(bean);
                        }
                    }
                }
            }
            else
            {
                if (isSimilarCandidate(entry.book))
                {
                    SimilarityBook bean = new SimilarityBook();
                    bean.bookId = entry.book.bookId;
                    bean.bookName = entry.book.bookName;
                    bean.bookAuthor = entry.book.author;
                    bean.bookCoverPath = entry.book.localPath;
                    bean.position = count;
                    bean.bookType = entry.book.bookType;
                    count++;
                    list.add(bean);
                }
            }
        }
        return list;
    }

    // 返回书架缓存中所有符合条件的书籍, 不限数量
    public List< SimilarityBook > getAllSimilarBooks()
    {
        // Reads BookShelfCache rather than shelfItems; returns null when the cache has no books,
        // but an empty list when books exist and none qualify.
        int count = BookShelfCache.getInstance().getRawBookCount();

        if(count <= 0)
        {
            return null;
        }

        ConcurrentHashMap< Long, BookItem2 > books = BookShelfCache.getInstance().getBooks();
        List< SimilarityBook > list = new ArrayList< SimilarityBook >();

        // Order follows the map's iteration, and position is left unset on each result.
        for(BookItem2 book : books.values())
        {
            if(!isSimilarCandidate(book))
            {
                continue;
            }

            SimilarityBook bean = new SimilarityBook();
            bean.bookId = book.bookId;
            bean.bookName = book.bookName;
            bean.bookAuthor = book.author;
            bean.bookCoverPath = book.localPath;
            bean.bookType = book.bookType;

            list.add(bean);
        }

        return list;
    }

    public List< SimilarityBook > getSimilarBooksAround(int count, int centerBookId)
    {
        int mCount = 0;
        int centerPos = 0;
        int fromIndex, toIndex;

        // Flattens the shelf the same way as getSimilarBooks but without a limit; centerPos ends
        // at the index of the last candidate with centerBookId, or 0 if none matches.
        List< SimilarityBook > all = new ArrayList< SimilarityBook >();
        if (shelfItems != null && shelfItems.size() > 0)
        {
            int size = shelfItems.size();
            for (int i = 0; i < size; i++)
            {
                ShelfEntry entry = shelfItems.get(i);
                if (entry.itemInfo != null && entry.itemInfo.type == 2)
                {
                    // 文件夹, 遍历内部所有书籍
                    CopyOnWriteArrayList< BookItem2 > child = getFolderBooks(entry.itemInfo.title);
                    if (child != null && child.size() > 0)
                    {
                        for (int j = 0; j < child.size(); j++)
                        {
                            BookItem2 book = child.get(j);
                            if (isSimilarCandidate(book))
                            {
                                SimilarityBook bean = new SimilarityBook();
                                bean.bookId = book.bookId;
                                bean.bookName = book.bookName;
                                bean.bookAuthor = book.author;
                                bean.bookCoverPath = book.localPath;
                                bean.position = mCount;
                                bean.bookType = book.bookType;
                                if (bean.bookId == centerBookId)
                                {
                                    centerPos = all.size();
                                }
                                mCount++;
                                all.add(bean);
                            }
                        }
                    }
                }
                else
                {
                    if (isSimilarCandidate(entry.book))
                    {
                        SimilarityBook bean = new SimilarityBook();
                        bean.bookId = entry.book.bookId;
                        bean.bookName = entry.book.bookName;
                        bean.bookAuthor = entry.book.author;
                        bean.bookCoverPath = entry.book.localPath;
                        bean.position = mCount;
                        bean.bookType = entry.book.bookType;
                        if (bean.bookId == centerBookId)
                        {
                            centerPos = all.size();
                        }
                        mCount++;
                        all.add(bean);
                    }
                }
            }
        }
        if (all.size() <= count)
        {
            return all;
        }
        else
        {
            // With count 10, minCount is 4 and all has 20 books: centerPos 8 gives indexes 4 to 12
            // (nine books), centerPos 2 gives the first 10, and centerPos 16 hits the end check
            // and gives indexes 10 to 19.
            int minCount = count / 2 - 1;
            if (centerPos > minCount - 1)
            {
                if (centerPos + minCount + 1 >= all.size())
                {
                    fromIndex = all.size() - count;
                    toIndex = all.size();
                }
                else
                {
                    fromIndex = centerPos - minCount >= 0 ? centerPos - minCount : 0;
                    toIndex = centerPos + minCount + 1 >= all.size() ? all.size() : centerPos + minCount + 1;
                }
            }
            else
            {
                fromIndex = 0;
                toIndex = count;
            }
            // subList 返回的是原集合的视图, 这里复制一份
            return new ArrayList< SimilarityBook >(all.subList(fromIndex, toIndex));
        }
    }

    public boolean isSimilarCandidate(BookItem2 book)
    {
        // Excludes null books, books reported as local, dirty books and bookType 27.
        return book != null && !book.isLocalBook() && !book.isDirty && book.bookType != 27;
    }

}
