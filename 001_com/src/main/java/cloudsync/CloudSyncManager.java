/*
 * Keeps four cloud lists in step with the server and hands them to a presenter's view: books,
 * albums, reservations and notebooks. Books and albums come through a separate sync singleton and
 * are saved to local databases. They are then read back from those databases on a private worker
 * thread. Reservations and notebooks are fetched directly over HTTP and kept in memory fields.
 * Every result is delivered on the main looper or the view's own handler, and per-list done flags
 * decide whether an empty result counts as success or as an error.
 */
package cloudsync;

import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.batch.model.AssetsAudio;
import com.torbedor.iReader.cloud3.vo.EvtaRen;
import com.torbedor.iReader.cloud3.vo.CloudBook;
import com.torbedor.iReader.cloud3.vo.CloudItem;
import com.torbedor.iReader.cloud3.vo.CloudListCallback;
import com.torbedor.iReader.cloud3.vo.CloudNotebookBean;
import com.torbedor.iReader.cloud3.vo.CloudReserveBean;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.JsonUtil;
import com.torbedor.iReader.ui.presenter.CloudPresenter;
import com.torbedor.iReader.uploadicon.Album;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;

import app.evtaren.EvtaRenDb;
import app.evtaren.CloudDatabase;
import cloud.dalvetec.AlbumDbManager;
import cloud.dalvetec.BookDbManager;
import cloud.dalvetec.EvtaRenLoader;
import cloud.dalvetec.CloudTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance state is shared between the main thread, the worker thread and HTTP listener callbacks,
 * so a field may be written on one thread and read on another.
 */
public class CloudSyncManager {

    /**
     * Bound to the main looper, so callbacks and flag updates posted through it run on the UI
     * thread whichever thread the network result arrives on.
     */
    private Handler mainHandler;

    /**
     * Started in the constructor and quit only in release(). loadBooks, loadAlbums, loadNotebooks
     * and the four search methods queue their work here, so those tasks run one at a time in
     * posting order.
     */
    private HandlerThread workThread;
    private Handler workHandler;
    private List<Album> albums;
    /**
     * Kept only so release() can cancel the in-flight book and album syncs.
     */
    private CloudTask bookRequest;
    private EvtaRenLoader albumRequest;

    private List<CloudItem> cloudItems;
    /**
     * Last notebook list received from the server, with file paths filled in for books found
     * locally. It is replaced on each successful notebook sync while a view exists, and shrunk by
     * removeNotebook.
     */
    private List<CloudNotebookBean> notebooks;
    /**
     * Result of the latest searchNotebooks call. When the keyword is empty it is the same list
     * object as notebooks, so a removal applies to both.
     */
    private List<CloudNotebookBean> filteredNotebooks;


    /**
     * The book and album flags are set true on the main thread after a successful sync and false
     * after a failed one. loadBooks and loadAlbums read them so that an empty database counts as
     * an error only while the last sync has not succeeded.
     */
    private boolean bookSyncDone;
    private boolean reserveSyncDone;
    private boolean notebookSyncDone;
    private boolean albumSyncDone;
    /**
     * Guard against overlapping requests. Each flag is cleared when a sync starts and set again in
     * both the success and the error callback, so a call made while a sync is running returns
     * without doing anything.
     */
    private boolean canSyncBooks = true;
    private boolean canSyncAlbums = true;
    private int page = 1;
    private boolean fromCache;
    /**
     * reserveData holds the full parsed reservation list, shelfReserve and unshelfReserve split it
     * by isShelf, and filteredReserve holds search results. The three derived beans are rebuilt
     * only when a sync returns at least one reservation.
     */
    private CloudReserveBean reserveData;
    private CloudReserveBean shelfReserve;
    private CloudReserveBean unshelfReserve;
    private CloudReserveBean filteredReserve;

    /**
     * Starts the worker thread at once, so every instance holds a live thread until release() is
     * called.
     */
    public CloudSyncManager() {
        mainHandler = new Handler(Looper.getMainLooper());

        workThread = new HandlerThread("CloudBookWorkThread");
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
    }

    /**
     * Asks the shared sync singleton for albums and saves any that are returned. Then, on the main
     * thread, it either reruns the active search, reports an empty result, or reloads the list
     * from the database in the view's sort order.
     */
    public void syncAlbums(final CloudPresenter presenter, final AlbumCallback callback, boolean clearCache) {
        // 同步阶段也初始化下数据库
        AlbumDbManager.getInstance().initDatabase();

        // 防止重复拉取数据
        if (!canSyncAlbums) {
            // Returns while a sync is still running; the database initialisation above has already
            // run, so later loads can still read it.
            return;
        }
        canSyncAlbums = false;

        // Passes the maximum download time from EvtaRenDb along with the callback. The returned
        // loader is kept so release() can cancel it.
        albumRequest = cloud.dalvetec.CloudSyncManager.getInstance().syncAlbums(new CloudListCallback<EvtaRen>() {
            @Override
            public void onSuccess(int event, final List<EvtaRen> result, int pageIndex, int pageCount) {
                // Re-enabled before any other work, so an exception while saving or counting
                // cannot leave album sync blocked for good.
                canSyncAlbums = true;
                if (result != null && result.size() > 0) {
                    AlbumDbManager.getInstance().saveAlbums(result);
                }
                // Counted on the callback's thread before posting, so the main-thread code sees
                // the database after the save. The count includes albums stored by earlier syncs,
                // so an empty response with older data still loads the list.
                final int count = AlbumDbManager.getInstance().countAlbums();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        albumSyncDone = true;
                        // The presenter or its view may be gone by the time this runs.
                        // albumSyncDone is set before this check, so later loads still know the
                        // sync succeeded.
                        if (presenter == null || presenter.getView() == null) {
                            return;
                        }
                        // When the search panel is open, the search result replaces the normal
                        // list and the callback is not invoked.
                        if (presenter.getView().isSearchShown()) {
                            searchAlbums(CloudPresenter.currentKeyword, presenter,
                                    presenter.getView().pageOneSel, presenter.getView().getBookSortOrder());
                            return;
                        }
                        // No albums at all after a successful sync is reported as a null success,
                        // not an error, because the sync itself worked.
                        if(count == 0){
                            callback.onSuccess(null);
                            return;
                        }
                         //全部加载完成后才加载数据
                        loadAlbums(presenter.getView().getBookSortOrder(), callback);
                    }
                });
            }

            @Override
            public void onError(final String msg) {
                // Falls back to the local database. With no stored albums the callback gets
                // onError; otherwise the stored albums are loaded, so a network failure after an
                // earlier sync still shows data. albumSyncDone is now false, so loadAlbums also
                // reports onError if its read comes back empty.
                canSyncAlbums = true;
                final int count = AlbumDbManager.getInstance().countAlbums();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        albumSyncDone = false;
                        if (callback != null) {
                            if (count < 1) {
                                callback.onError();
                            } else {
                                if (presenter == null || presenter.getView() == null) {
                                    return;
                                }
                                loadAlbums(presenter.getView().getFilterType(), callback);
                            }
                        }
                    }
                });
            }
        }, EvtaRenDb.getInstance().getMaxDownloadTime());
    }
    /**
     * 同步我的书籍数据
     */
    public void syncBooks(final CloudPresenter presenter, final BookCallback callback) {
        // 同步阶段也初始化下数据库
        BookDbManager.getInstance().initDatabase();

        // 防止重复拉取数据
        if (!canSyncBooks) {
            return;
        }

        // time becomes the newest update time in the local cloud database only when the directory
        // saved after the last non-empty sync equals the current book directory. On first run,
        // saved value "", or after the directory changes, it stays 0.
        long time = 0;
        if (SPHelper.getInstance().getString("key_last_sync_cloud_path", "").equals(PATH.getBookDir())) {
            time = CloudDatabase.getInstance().getLatestUpdateTime();
        }
        canSyncBooks = false;

        bookRequest = cloud.dalvetec.CloudSyncManager.getInstance().syncAllBooks(new CloudListCallback<CloudBook>() {
            @Override
            public void onSuccess(int event, List<CloudBook> result, int maxTime, int offset) {
                canSyncBooks = true;
                if (result != null && result.size() > 0) {
                    BookDbManager.getInstance().saveBooks(result);
                    // The directory is recorded only when books were actually returned, so an
                    // empty response does not mark the current directory as synced.
                    SPHelper.getInstance().setString("key_last_sync_cloud_path", PATH.getBookDir());
                }
                // Counted before posting so the main-thread branch sees the database after
                // saveBooks, including books kept from earlier syncs.
                final int count = BookDbManager.getInstance().countBooks();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        bookSyncDone = true;
                        if (presenter == null || presenter.getView() == null) {
                            return;
                        }
                        // An open search takes priority. It queries the database again, so books
                        // saved just now appear in its result.
                        if (presenter.getView().isSearchShown()) {
                            searchBooks(CloudPresenter.currentKeyword, presenter,
                                    presenter.getView().reserveTabIndex, presenter.getView().getFilterType());
                            return;
                        }
                        // An empty database after a successful sync goes to onCursorResult with
                        // two nulls rather than to onSuccess, so callers must handle both paths.
                        if (count == 0) {
                            callback.onCursorResult(null, null);
                            return;
                        }
                        // 全部加载完成后才加载数据
                        loadBooks(presenter.getView().getFilterType(), callback);
                    }
                });
            }

            @Override
            public void onError(final String msg) {
                canSyncBooks = true;
                final int count = BookDbManager.getInstance().countBooks();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        bookSyncDone = false;
                        if (callback != null) {
                            // Zero stored books means there is nothing to fall back on, so the
                            // error is shown. When the device reports a network type other than
                            // -1, a show event with status unload is also recorded for the page.
                            if (count <= 0) {
                                callback.onError();
                                // 打点
                                if(DeviceInfor.getNetTypeImmediately(APP.getAppContext()) != -1){
                                    EventMapData map = new EventMapData();
                                    map.page_type = "my_book";
                                    map.page_name = "\u6211\u7684\u4e66\u7c4d";
                                    map.page_key = "";
                                    map.cli_res_type = "show";
                                    ArrayMap<String, String> arrayMap = new ArrayMap<>();
                                    arrayMap.put("status", "unload");
                                    map.ext = arrayMap;
                                    Util.showEvent(map);
                                }
                            } else {
                                // Stored books exist, so the failure is hidden and the cached rows
                                // are loaded with the view's current filter.
                                if (presenter == null || presenter.getView() == null) {
                                    return;
                                }
                                loadBooks(presenter.getView().getFilterType(), callback);
                            }
                        }
                    }
                });
            }
        }, time);
    }

    /**
     * Builds a reservation bean from the response's body object: tipMessage plus one ReserveInfo
     * per bookList entry. Missing string fields read as empty strings and a missing isShelf reads
     * as false. Any exception, such as malformed JSON or a missing body, is swallowed and the
     * partly filled bean is returned. The result is therefore never null, and mBookList stays null
     * when bookList is absent.
     */
    private CloudReserveBean parseReserve(String json) {
        CloudReserveBean bean = new CloudReserveBean();
        try {
            JSONObject root = new JSONObject(json);
            final JSONObject body = root.optJSONObject("body");
            bean.mTipMessage = body.optString("tipMessage");
            final JSONArray itemArrays = body.optJSONArray("bookList");
            if (itemArrays != null) {
                bean.mBookList = new ArrayList<>();
                for (int i = 0; i < itemArrays.length(); i++) {
                    final JSONObject item = itemArrays.optJSONObject(i);
                    CloudReserveBean.ReserveInfo info = new CloudReserveBean.ReserveInfo();
                    info.id = item.optString("id");
                    info.name = item.optString("name");
                    info.author = item.optString("author");
                    info.picUrl = item.optString("picUrl");
                    info.createTime = item.optString("createTime");
                    info.isbn = item.optString("isbn");
                    info.bookUrl = item.optString("bookUrl");
                    info.buyUrl = item.optString("buyUrl");
                    info.bottom = item.optString("bottom");
                    info.isShelf = item.optBoolean("isShelf");
                    bean.mBookList.add(info);
                }
            }
        } catch (Exception e) {
        }
        return bean;
    }

    /**
     * Requests the reservation list directly, parses it in the listener, and splits it into
     * shelved and unshelved lists. On the main thread it then shows either the search result or
     * the list chosen by the view's shelf filter. Event 0 is handled as a failure: the view is
     * told to show null with a false flag.
     */
    public void syncReserve(final CloudPresenter presenter) {
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setListener(new HttpChannelListener() {
            @Override
            public void onHttpEvent(HttpRequestTask task, final int event, Object data) {
                if (event == 0) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (presenter.getView() != null) {
                                presenter.getView().showReserveData(null, false);
                            }
                        }
                    });
                } else if (event == 5 && data != null && data instanceof String) {
                    // Parsed on the listener's thread and assigned even when the list is empty.
                    // parseReserve never returns null.
                    reserveData = parseReserve((String) data);

                    if (reserveData != null && reserveData.mBookList != null && reserveData.mBookList.size() > 0) {
                        shelfReserve = new CloudReserveBean();
                        unshelfReserve = new CloudReserveBean();

                        filteredReserve = new CloudReserveBean();
                        List<CloudReserveBean.ReserveInfo> shelved = new ArrayList<>();
                        List<CloudReserveBean.ReserveInfo> unshelved = new ArrayList<>();

                        // 按是否已上架拆分预约列表
                        for (int i = 0; i < reserveData.mBookList.size(); i++) {
                            CloudReserveBean.ReserveInfo info = reserveData.mBookList.get(i);
                            if (info.isShelf) {
                                shelved.add(info);
                            } else {
                                unshelved.add(info);
                            }
                        }
                        shelfReserve.mBookList = shelved;
                        unshelfReserve.mBookList = unshelved;
                        // Every derived bean copies the tip message. filteredReserve gets its list
                        // later, in searchReserve.
                        shelfReserve.mTipMessage = reserveData.mTipMessage;
                        unshelfReserve.mTipMessage = reserveData.mTipMessage;
                        filteredReserve.mTipMessage = reserveData.mTipMessage;
                    }

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            reserveSyncDone = true;
                            if (presenter.getView() != null) {
                                if (presenter.getView().isSearchShown()) {
                                    searchReserve(CloudPresenter.currentKeyword, presenter,
                                            presenter.getView().notebookTabIndex, presenter.getView().getShelfStatusFilter());
                                } else {
                                    // Filter 1 shows shelved entries and 2 unshelved ones; 0 or
                                    // any other value falls back to the full list.
                                    int index = presenter.getView().shelfStatusFilter;
                                    CloudReserveBean target = reserveData;
                                    switch (index) {
                                        case 1:
                                            target = shelfReserve;
                                            break;
                                        case 2:
                                            target = unshelfReserve;
                                            break;
                                        case 0:
                                        default:
                                            break;
                                    }
                                    presenter.getView().showReserveData(target, true);
                                }
                            }

                        }
                    });
                }
            }
        });
        // Cleared before the request goes out, so isReserveSyncDone() reports false while it is
        // pending and after a failure.
        reserveSyncDone = false;
        String url = URL.appendURLParam(URL.URL_CLOUD_RESERVE);
        httpChannel.get2(url);
    }

    /**
     * Fetches notebooks and treats only a code of 0 as success. Each notebook gets a local file
     * path by looking its book id up as an ISBN in the local book database. A non-empty list is
     * then sorted through loadNotebooks on the main thread, or searched when the search panel is
     * open. skipSearch reaches callback.onSuccess only when the list is empty.
     */
    public void syncNotebooks(final CloudPresenter presenter, final NotebookCallback callback, final boolean skipSearch) {
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setListener(new HttpChannelListener() {
            @Override
            public void onHttpEvent(HttpRequestTask task, final int event, Object data) {
                if (event == 0) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onError();
                            }
                        }
                    });
                } else if (event == 5 && data != null && data instanceof String) {
                    try {
                        JSONObject json = new JSONObject((String) data);
                        // A missing code defaults to -1, so a response without one is handled as
                        // an error.
                        int code = json.optInt("code", -1);
                        if (code == 0) {
                            // Set on the listener's thread as soon as the code is 0, before the
                            // list is parsed.
                            notebookSyncDone = true;
                            JSONObject body = json.optJSONObject("body");
                            String list = body.optString("list");
                            int count = body.optInt("count", 0);
                            // The show-notebook preference follows the server's count field, not
                            // the size of the parsed list.
                            SPHelperTemp.getInstance().setBoolean("is_show_notebook", count > 0);
                            final List<CloudNotebookBean> notebooks = JSON.parseArray(list, CloudNotebookBean.class);
                            if (notebooks != null) {
                                for (CloudNotebookBean bean : notebooks) {
                                    if (bean != null) {
                                        // Done here, off the main thread, so loadNotebooks with
                                        // sortType 2 can later check these paths against the
                                        // bookshelf.
                                        BookItem item = DBAdapter.getInstance().queryBookByISBN(bean.getBookId());
                                        if (item != null) {
                                            bean.setFilePath(item.mFile);
                                        }
                                    }
                                }
                            }
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (presenter == null || presenter.getView() == null) {
                                        return;
                                    }
                                    // The shared list is replaced only on the main thread, and
                                    // only while the view exists.
                                    CloudSyncManager.this.notebooks = notebooks;
                                    if (CloudSyncManager.this.notebooks != null && CloudSyncManager.this.notebooks.size() > 0) {
                                        if (presenter.getView().isSearchShown()) {
                                            searchNotebooks(CloudPresenter.currentKeyword, presenter, ++presenter.getView().bookTabIndex,
                                                    presenter.getView().getNotebookSortOrder());
                                        } else {
                                            // 全部加载完成后才加载数据
                                            loadNotebooks(presenter.getView().notebookSortOrder, callback);
                                        }
                                    } else {
                                        // A null or empty list skips sorting and goes straight to
                                        // the callback with the caller's skipSearch flag.
                                        if (callback != null) {
                                            callback.onSuccess(notebooks, skipSearch);
                                        }
                                    }
                                }
                            });
                        } else {
                            // Any code other than 0 is reported as an error; notebookSyncDone
                            // stays false.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onError();
                                    }
                                }
                            });
                        }
                    } catch (JSONException e) {
                        // A body that is not valid JSON is logged and reported as an error.
                        LOG.e(e);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onError();
                                }
                            }
                        });
                    }
                }
            }
        });
        // Reset before each request, so loadNotebooks reports onError rather than a null success
        // while the request is pending or after it fails.
        notebookSyncDone = false;
        String url = URL.appendURLParam(URL.URL_CLOUD_NOTEBOOK);
        httpChannel.get2(url);
    }

    /**
     * 释放资源
     */
    public void release() {
        // Quitting the looper discards tasks still queued on the worker thread, so their callbacks
        // never fire. Loads or searches called afterwards are dropped.
        workThread.quit();
        if (bookRequest != null) {
            bookRequest.cancel();
        }
        if (albumRequest != null) {
            albumRequest.cancel();
        }
    }

    /**
     * Sorts a copy of the cached notebooks on the worker thread and delivers it on the main
     * thread. sortType 2 keeps only notebooks that have a file path whose book is not found in the
     * local bookshelf; 0 sorts newest first by time; any other value sorts by pinyin. With nothing
     * cached, it reports a null success if the last notebook sync succeeded and an error
     * otherwise.
     */
    public void loadNotebooks(final int sortType, final NotebookCallback callback) {
        if (notebooks == null || notebooks.size() == 0) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isNotebookSyncDone()) {
                        if (callback != null) {
                            callback.onSuccess(null, false);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError();
                        }
                    }

                }
            });
            return;
        }
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                // A new list is sorted so the cached order in notebooks is left untouched.
                final List<CloudNotebookBean> list = new ArrayList<>();
                if (sortType == 2) {
                    // 只保留本地书架中不存在的书
                    for (int i = 0; i < notebooks.size(); i++) {
                        CloudNotebookBean bean = notebooks.get(i);
                        if (bean != null) {
                            if (!TextUtils.isEmpty(bean.getFilePath())) {
                                BookItem item = DBAdapter.getInstance().queryBook(bean.getFilePath());
                                if (item == null) {
                                    list.add(bean);
                                }
                            }
                        }
                    }
                } else {
                    list.addAll(notebooks);
                }
                Collections.sort(list, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareItems((CloudItem) o1, (CloudItem) o2);
                    }

                    public int compareItems(CloudItem item1, CloudItem item2) {
                        // Example with sortType 0: times 5, 9, 7 sort to 9, 7, 5. Equal times
                        // compare as 0 and keep their relative order, because Collections.sort is
                        // stable.
                        if (sortType == 0) {
                            if (item1.getTime() == item2.getTime()) {
                                return 0;
                            }
                            return item1.getTime() > item2.getTime() ? -1 : 1;
                        } else {
                            // Any sortType other than 0, including 2, sorts ascending by pinyin
                            // string.
                            return item1.getPinYin().compareTo(item2.getPinYin());
                        }
                    }
                });

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onSuccess(list, fromCache);
                        }
                    }
                });
            }
        });
    }

    /**
     * Maps the view's filter type to a database query: 0 returns all books, 1 and 2 call getBooks
     * with true and false, and 3 returns books not in the book list. Any other value returns null,
     * which loadBooks treats like an empty result.
     */
    private List<CloudBook> getBooks(int sortType) {
        List<CloudBook> result = null;
        switch (sortType) {
            case 0:
                result = BookDbManager.getInstance().getAllBooks();
                break;
            case 1:
                result = BookDbManager.getInstance().getBooks(true);
                break;
            case 2:
                result = BookDbManager.getInstance().getBooks(false);
                break;
            case 3:
                result = BookDbManager.getInstance().getBooksNotInBookList();
                break;
        }
        return result;
    }

    /**
     * Reads the database on the worker thread, then decides on the main thread. While bookSyncDone
     * is false, an empty or null result becomes onError; otherwise every result, even empty, goes
     * to onSuccess. Example: after a failed sync with five stored books, the five are shown; after
     * a successful sync with none, onSuccess gets the empty result.
     */
    public void loadBooks(final int sortType, final BookCallback callback) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                final List<CloudBook> result = getBooks(sortType);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            if(!bookSyncDone){ // 书城未同步完成
                                if(result == null || result.size() <= 0){ // 数据库也还没有数据，才显示服务器异常
                                    callback.onError();
                                } else {
                                    callback.onSuccess(result);
                                }
                            } else {
                                callback.onSuccess(result);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Same mapping as getBooks, applied to the album database; an unknown sortType yields null.
     */
    private List<EvtaRen> getAlbums(int sortType) {
        List<EvtaRen> result = null;
        switch (sortType) {
            case 0:
                result = AlbumDbManager.getInstance().getAllAlbums();
                break;
            case 1:
                result = AlbumDbManager.getInstance().getAlbums(true);
                break;
            case 2:
                result = AlbumDbManager.getInstance().getAlbums(false);
                break;
            case 3:
                result = AlbumDbManager.getInstance().getAlbumsNotInBookList();
                break;
        }
        return result;
    }

    /**
     * Same decision as loadBooks, keyed on albumSyncDone: an empty read is an error only while the
     * last album sync has not succeeded.
     */
    public void loadAlbums(final int sortType, final AlbumCallback callback) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                final List<EvtaRen> result = getAlbums(sortType);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            if(!albumSyncDone){ // 书城未同步完成
                                if(result == null || result.size() <= 0){ // 数据库也还没有数据，才显示服务器异常
                                    callback.onError();
                                } else {
                                    callback.onSuccess(result);
                                }
                            } else {
                                callback.onSuccess(result);
                            }
                        }
                    }
                });
            }
        });
    }

    public boolean isBookSyncDone() {
        return bookSyncDone;
    }

    public boolean isAlbumSyncDone() {
        return albumSyncDone;
    }

    public boolean isReserveSyncDone() {
        return reserveSyncDone;
    }

    public boolean isNotebookSyncDone() {
        return notebookSyncDone;
    }

    /**
     * Index 0 is the full list, 1 the shelved list and 2 the unshelved list; any other index
     * returns null. All three are null until a reservation sync has returned, and 1 and 2 stay
     * null until a sync returns at least one entry.
     */
    public CloudReserveBean getReserve(int index) {
        switch (index) {
            case 0:
                return reserveData;
            case 1:
                return shelfReserve;
            case 2:
                return unshelfReserve;
            default:
                break;
        }
        return null;
    }

    /**
     * Uses a CloudBook's numeric id or a reservation's id as bookId; any other item type sends an
     * empty bookId. When the response's mes field is true, the item is sent to the view's handler
     * with what 920016. A false value, other events and parse errors send nothing.
     */
    public void checkAssetExists(final CloudPresenter presenter, final CloudItem item) {
        String bookId = "";
        if (item instanceof CloudBook) {
            bookId = String.valueOf(((CloudBook) item).mBookId);
        } else if (item instanceof CloudReserveBean.ReserveInfo) {
            bookId = ((CloudReserveBean.ReserveInfo) item).id;
        }
        String url = URL.URL_EXIST_ASSET_BOOK + "&bookId=" + bookId;
        HttpChannel channel = new HttpChannel();
        channel.setListener(new HttpChannelListener() {
            @Override
            public void onHttpEvent(HttpRequestTask task, int event, Object data) {
                if (event == 5 && data != null && data instanceof String) {
                    try {
                        JSONObject json = new JSONObject((String) data);
                        boolean exist = json.optBoolean("mes");
                        if (exist) {
                            // 通知界面刷新该条目的资产状态
                            Message message = Message.obtain();
                            message.what = 920016;
                            message.obj = item;
                            presenter.getView().getHandler().sendMessage(message);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });
        // Common URL parameters are appended after bookId has been added.
        String urlIsExist = URL.appendURLParam(url);
        channel.get2(urlIsExist);
    }

    /**
     * 检查听书资产
     */
    public void checkVoiceAsset(final CloudPresenter presenter, final EvtaRen album) {
        if (presenter == null || album == null) {
            return;
        }
        // Common parameters come first here, then reqType and id from the album.
        StringBuilder urlBuilder = new StringBuilder(URL.appendURLParam(URL.URL_VOICE_ASSET));
        urlBuilder.append("&reqType=");
        urlBuilder.append(album.type);
        urlBuilder.append("&id=");
        urlBuilder.append(album.id);

        final HttpChannel channel = new HttpChannel();
        channel.setListener(new HttpChannelListener() {

            @Override
            public void onHttpEvent(HttpRequestTask task, int event, Object data) {
                // Only a non-empty asset list notifies the view. Any exception, including a body
                // that is not a String, is logged and ignored.
                if (event == 5) {
                    try {
                        AssetsAudio response = JsonUtil.fromJson((String) data, AssetsAudio.class);
                        // 资产不为空
                        if (response != null && response.assetList != null && !response.assetList.isEmpty()) {
                            Message message = Message.obtain();
                            message.what = 920016;
                            message.obj = album;
                            presenter.getView().getHandler().sendMessage(message);
                        }
                    } catch (Exception e) {
                        LOG.e(e);
                    }
                }
            }
        });
        // Requested in network-only cache mode.
        channel.loadWithCache(urlBuilder.toString(), HttpChannel.CacheMode.NET_ONLY.ordinal(), 1);
    }

    /**
     * On the worker thread, a non-empty key searches the book database; an empty or null key falls
     * back to the filter query of getBooks. The result is posted to the view's handler and shown
     * as a search result on the given tab. The view is checked before the query, after it and
     * again on the handler, since it can disappear at any of those points.
     */
    public void searchBooks(final String key, final CloudPresenter presenter, final int tab, final int sortType) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (presenter == null || presenter.getView() == null || presenter.getView().getHandler() == null) {
                    return;
                }
                final List<CloudBook> result = !TextUtils.isEmpty(key) ?
                        BookDbManager.getInstance().searchBooks(key) : getBooks(sortType);
                if (presenter == null || presenter.getView() == null || presenter.getView().getHandler() == null) {
                    return;
                }
                presenter.getView().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (presenter == null || presenter.getView() == null) {
                            return;
                        }
                        presenter.getView().showBookList(null, result, true, tab);
                    }
                });
            }
        });
    }

    /**
     * Same flow as searchBooks, using the album database and getAlbums.
     */
    public void searchAlbums(final String key, final CloudPresenter presenter, final int tab, final int sortType) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (presenter == null || presenter.getView() == null || presenter.getView().getHandler() == null) {
                    return;
                }
                final List<EvtaRen> result = !TextUtils.isEmpty(key) ?
                        AlbumDbManager.getInstance().searchAlbums(key) : getAlbums(sortType);
                if (presenter == null || presenter.getView() == null || presenter.getView().getHandler() == null) {
                    return;
                }
                presenter.getView().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (presenter == null || presenter.getView() == null) {
                            return;
                        }
                        presenter.getView().showAlbumList(result, true, tab);
                    }
                });
            }
        });
    }
    /**
     * Filters cached reservations by a case-sensitive substring match on name or author, so "sea"
     * matches "Deep sea" but not "Sea Wolf". An empty key copies the list chosen by index through
     * getReserve. When no reservations are cached nothing is rebuilt, and the view receives
     * filteredReserve as it was.
     */
    public void searchReserve(final String key, final CloudPresenter presenter, final int tab, final int index) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (presenter == null || presenter.getView() == null || presenter.getView().getHandler() == null) {
                    return;
                }

                if (reserveData != null && reserveData.mBookList != null && reserveData.mBookList.size() > 0) {
                    // A fresh list on each call, so entries from an earlier search are not mixed
                    // in.
                    filteredReserve.mBookList = new ArrayList<>();

                    if (!TextUtils.isEmpty(key)) {
                        for (int i = 0; i < reserveData.mBookList.size(); i++) {
                            CloudReserveBean.ReserveInfo info = reserveData.mBookList.get(i);
                            if (info.name.contains(key) || info.author.contains(key)) {
                                filteredReserve.mBookList.add(info);
                            }
                        }
                    } else {
                        filteredReserve.mBookList.addAll(getReserve(index).mBookList);
                    }
                }

                if (presenter == null || presenter.getView() == null || presenter.getView().getHandler() == null) {
                    return;
                }
                presenter.getView().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (presenter == null || presenter.getView() == null) {
                            return;
                        }
                        presenter.getView().showReserveList(filteredReserve, true, tab);
                    }
                });
            }
        });
    }

    /**
     * Filters cached notebooks by a case-sensitive substring of the book name, skipping notebooks
     * that have no name. An empty key reuses the cached list itself rather than a copy.
     */
    public void searchNotebooks(final String key, final CloudPresenter presenter, final int tab, final int index) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (presenter == null || presenter.getView() == null || presenter.getView().getHandler() == null) {
                    return;
                }

                // Reset on every call, so with no cached notebooks the view gets an empty list,
                // not the previous result.
                filteredNotebooks = new ArrayList<>();
                if (notebooks != null && notebooks.size() > 0) {
                    if (!TextUtils.isEmpty(key)) {
                        for (int i = 0; i < notebooks.size(); i++) {
                            CloudNotebookBean info = notebooks.get(i);
                            String name = info.getBookName();
                            if (!TextUtils.isEmpty(name) && name.contains(key)) {
                                filteredNotebooks.add(info);
                            }
                        }
                    } else {
                        filteredNotebooks = notebooks;
                    }
                }

                if (presenter == null || presenter.getView() == null || presenter.getView().getHandler() == null) {
                    return;
                }
                presenter.getView().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (presenter == null || presenter.getView() == null) {
                            return;
                        }
                        presenter.getView().showNotebookList(filteredNotebooks, true, false, tab);
                    }
                });
            }
        });
    }
    /**
     * Removes the entry from the full, shelved, unshelved and search lists so every reservation
     * list stays consistent. List.remove uses equals and drops only the first match; a null or
     * empty list is skipped.
     */
    public void removeReserveBook(CloudReserveBean.ReserveInfo info) {
        if (reserveData != null && reserveData.mBookList != null && reserveData.mBookList.size() > 0) {
            reserveData.mBookList.remove(info);
        }
        if (shelfReserve != null && shelfReserve.mBookList != null && shelfReserve.mBookList.size() > 0) {
            shelfReserve.mBookList.remove(info);
        }
        if (unshelfReserve != null && unshelfReserve.mBookList != null && unshelfReserve.mBookList.size() > 0) {
            unshelfReserve.mBookList.remove(info);
        }
        if (filteredReserve != null && filteredReserve.mBookList != null && filteredReserve.mBookList.size() > 0) {
            filteredReserve.mBookList.remove(info);
        }
    }


    /**
     * Removes the notebook from both the cached and the search list; when they are the same
     * object, the second remove finds nothing.
     */
    public void removeNotebook(CloudNotebookBean bean) {
        if (notebooks != null && notebooks.size() > 0) {
            notebooks.remove(bean);
        }
        if (filteredNotebooks != null && filteredNotebooks.size() > 0) {
            filteredNotebooks.remove(bean);
        }
    }
    /**
     * onCursorResult is called with two nulls when a successful sync leaves the book database
     * empty; onSuccess carries the database rows otherwise.
     */
    public interface BookCallback {
        void onSuccess(List<CloudBook> result);

        void onCursorResult(Cursor cursor, List<String> serial);

        void onError();
    }
    /**
     * onSuccess can receive null after a successful sync that left no albums, and whatever
     * getAlbums returned in every other case.
     */
    public interface AlbumCallback {
        void onSuccess(List<EvtaRen> result);

        void onError();
    }
    /**
     * fromCache receives skipSearch when the synced list is empty, and the fromCache field when
     * loadNotebooks delivers a sorted list.
     */
    public interface NotebookCallback {
        void onSuccess(List<CloudNotebookBean> result, boolean fromCache);

        void onError();
    }
    public interface StatusCallback {
        void onStatus(String status, boolean success);
    }
}
