/*
 * Keeps a saved price snapshot for bookshelf books and compares it with fresh prices from a
 * book-detail endpoint, to find paid books whose price fell by more than a set ratio. The snapshot
 * lives in shelfBooks, which is read from and written to an encrypted file under the backup
 * directory. Drops found by applyRemindPrices fill remindBooks, and the subset allowed to carry a
 * tag fills remindTagBooks. Requests go out in index-keyed batches, each started from the previous
 * batch's callback, until the next index has no batch; the last step then marks tags on shelf
 * items, updates the sign-in tip and notifies listeners. A second chain, started by
 * loadRemindBatches, fetches details for the drop list into resultBooks and reports through
 * RemindCallback. A stored flag, together with a comparison against the previous tag list, decides
 * whether a tip linking to the price-remind page is attached to the shared sign data.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.AddShelfBookInfo;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.bookshelf.item.PriceRemindBook;
import com.torbedor.iReader.bookshelf.item.PriceRemindList;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.sign.SignController;
import com.torbedor.iReader.sign.SignData;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton. Its lists are shared between ThreadPool tasks and UI-thread HTTP
 * callbacks, so every path below reads and changes the same fields.
 */
public class PriceRemindCache {
    /**
     * Full path of the encrypted shelf snapshot. Only refreshCachePath sets it, so loadShelfCache
     * and saveShelfCache need that call to have run first.
     */
    private String cachePath;
    private String cacheDir;
    private String cacheFileName = "remindbookcache";
    private SignData.SignTip signTip;
    /**
     * Detail entries built by mergeRemindResults during the remind-page chain. loadRemindBatches
     * clears it, and loadNextRemindBatch uses it to choose between onRemindReady and
     * onRemindEmpty.
     */
    private List<PriceRemindBook> resultBooks;
    /**
     * One entry per book id seen in a price response. An entry holds the base price, fee unit,
     * asset flag, time stored, current price and tag flag. Null means the snapshot is not loaded
     * yet, and loadCacheAsync uses exactly that to decide whether to read the file.
     */
    private CopyOnWriteArrayList<AddShelfBookInfo> shelfBooks;
    /**
     * The msg text of the latest parsed batch response. It becomes the title of the sign tip and
     * is reset to null at the start of each shelf refresh.
     */
    private String remindMsg;
    /**
     * Interval in seconds, compared with epoch seconds in isRefreshDue. It is -1 until
     * loadRefreshInterval or setRefreshInterval assigns it.
     */
    private long refreshIntervalSeconds = -1;
    /**
     * Epoch seconds of the last check that passed. Starting at 0 lets the first isRefreshDue pass
     * for any interval smaller than the current epoch seconds.
     */
    private long lastRefreshTime = 0;
    private PriceRemindListener listener;
    private RemindCallback callback;
    private List<PriceRemindListener> listeners;
    /**
     * Shelf books split into batches keyed 0, 1, 2 in order. loadNextShelfBatch walks the keys
     * upward and stops at the first key with no entry.
     */
    private ConcurrentHashMap<Integer, List<AddShelfBookInfo>> shelfBatches;
    /**
     * Same batching as shelfBatches, applied to remindBooks for the detail chain.
     */
    private ConcurrentHashMap<Integer, List<PriceRemindBook>> remindBatches;
    public static final String INVALID_ID = "-1";
    /**
     * Age limit compared with a millisecond difference in removeExpiredBooks.
     */
    public static final long CACHE_EXPIRE_TIME = 889032704L;
    /**
     * A drop counts only when it is strictly greater than this fraction of the stored price. For
     * example, 10.0 to 8.0 gives 0.2, which is not reported, while 10.0 to 7.9 is reported.
     */
    private final float PRICE_DROP_RATIO = 0.2f;
    /**
     * With PAGE_SIZE 12 and MAX_PAGES 5, a chain covers at most 60 books. With 100 books it builds
     * five full batches, and books 60 to 99 are not sent.
     */
    private final int PAGE_SIZE = 12;
    private final int MAX_PAGES = 5;
    public static final String BOOK_DETAIL_URL = PluginRely.URL_BASE_PHP + "/zyapi/bookstore/getBookDetail?";
    public static final String BOOK_DETAIL_URL_ZYBK = PluginRely.URL_BASE_PHP + "/zybk/api/book/detail?";
    /**
     * Drops that may show a tag on the shelf. This is a subset of remindBooks, filtered by the
     * isCanShowRemindTag and curPrice rule in applyRemindPrices.
     */
    private List<PriceRemindBook> remindTagBooks;
    /**
     * Every drop above the ratio found in the current refresh, with remindPrice set to the amount
     * of the drop.
     */
    private List<PriceRemindBook> remindBooks;
    /**
     * 上次的降价列表，用于判断降价列表是否变化
     */
    private List<PriceRemindBook> lastRemindBooks;
    private static final String KEY_SWITCH_PRICE_REMIND = "key_switch_price_remind";
    private static final String KEY_LAST_PRICE_REMIND_BOOKS = "key_last_price_remind_books";
    private static final String KEY_PRICE_REMIND_SIGN_TIP_SHOW = "key_price_remind_sign_tip_show";
    /**
     * In-memory copy of the stored tip flag. isSignTipShown overwrites it from preferences on
     * every call.
     */
    private boolean signTipShown = false;
    /**
     * Filled by parseOrderUrl from Data.Charging.OrderUrl and read by openFeeActivity, which does
     * nothing while it is empty.
     */
    private String orderUrl;

    /**
     * Holder idiom: the instance is created when getInstance first touches SingletonHolder, and
     * JVM class initialisation makes that creation happen once.
     */
    private static class SingletonHolder {
        private static PriceRemindCache instance = new PriceRemindCache();
    }

    private PriceRemindCache() {
    }

    public static PriceRemindCache getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Runs on a pool thread. It points the cache at the backup directory and drops the in-memory
     * list, so the next loadCacheAsync reads from the new path.
     */
    public void refreshCachePath() {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                cachePath = PATH.getBackupDir() + cacheFileName;
                shelfBooks = null;
            }
        });
    }

    /**
     * No-op when a list is already held. A missing file or an empty array leaves shelfBooks null,
     * so later callers still treat the cache as unloaded.
     */
    private void loadShelfCache() {
        if (shelfBooks == null) {
            String dataString = FILE.readDecrypt(cachePath);
            LOG.D("readBookCache", dataString);
            if (dataString != null) {
                try {
                    // The fastjson parse maps the decrypted text straight to AddShelfBookInfo
                    // objects. Any parse failure falls into the catch below.
                    List<AddShelfBookInfo> data = JSONArray.parseArray(dataString, AddShelfBookInfo.class);
                    if (data != null && data.size() > 0) {
                        if (shelfBooks == null) {
                            shelfBooks = new CopyOnWriteArrayList<>();
                        }
                        shelfBooks.clear();
                        shelfBooks.addAll(data);
                    }
                } catch (Exception e) {
                    // Unreadable content is discarded and its file deleted, so the next save
                    // starts from a fresh file instead of failing on every load.
                    shelfBooks = null;
                    FILE.delete(cachePath);
                }
            }
        }
    }

    /**
     * Restores the tag list saved by saveLastRemindBooks. hasRemindChanged compares against it,
     * and a parse failure leaves it null, which that method treats as changed.
     */
    private void loadLastRemindBooks() {
        try {
            String dataString = SPHelper.getInstance().getString(KEY_LAST_PRICE_REMIND_BOOKS, null);
            if (dataString != null) {
                lastRemindBooks = JSONArray.parseArray(dataString, PriceRemindBook.class);
            }
        } catch (Exception e) {
            lastRemindBooks = null;
        }
    }

    /**
     * An empty or null list is never written, so the stored value keeps its previous content when
     * all tags are gone.
     */
    private synchronized void saveLastRemindBooks() {
        if (lastRemindBooks != null && lastRemindBooks.size() > 0) {
            String json = JSONArray.toJSONString(lastRemindBooks);
            if (!TextUtils.isEmpty(json)) {
                SPHelper.getInstance().setString(KEY_LAST_PRICE_REMIND_BOOKS, json);
            }
        }
    }

    /**
     * Writes the whole list as a JSON array through the encrypting file helper. A null list writes
     * nothing and leaves the old file in place.
     */
    private void saveShelfCache() {
        if (shelfBooks != null) {
            String json = JSONArray.toJSONString(shelfBooks);
            if (json != null) {
                FILE.writeFileDecrypt(json.getBytes(), cachePath);
            }
        }
    }

    /**
     * 当书籍加入时，从网络获取价格
     *
     * @param skipNet 书籍是否可以跳过网络请求
     */
    public void addBookToShelfCache(final String bookId, final boolean skipNet) {
        // Runs on a pool thread. If shelfBooks is still null because loadCacheAsync has not run
        // yet, isInShelfCache returns false and the book is requested.
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(bookId)) {
                    return;
                }
                //如果本地没有这本书并且不可以跳过网络请求
                if (!isInShelfCache(bookId) && !skipNet) {
                    List<String> ids = new ArrayList<>();
                    ids.add(bookId);
                    requestRemindForIds(ids);
                }
            }
        });
    }

    /**
     * Ids are compared as strings, so a stored bookId of 123 matches the argument "123" but not "
     * 123".
     */
    private boolean isInShelfCache(String bookId) {
        if (shelfBooks == null || shelfBooks.size() == 0) {
            return false;
        }
        for (int i = 0; i < shelfBooks.size(); ++i) {
            if (TextUtils.equals(bookId, shelfBooks.get(i).bookId + "")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empty or null input sends no request.
     */
    private void requestRemindForIds(List<String> bookIds) {
        if (bookIds != null && bookIds.size() > 0) {
            requestRemindPrices(bookIds);
        }
    }

    /**
     * Returns at once for an empty id. Otherwise the removal and the listener notification happen
     * on a pool thread.
     */
    public void removeBook(final String bookId) {
        if (TextUtils.isEmpty(bookId)) {
            return;
        }
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                List<String> ids = new ArrayList<>();
                ids.add(bookId);
                removeBooks(ids);
            }
        });
    }

    /**
     * Removes the given ids from the snapshot and from all three remind lists, then rebuilds tags
     * and the tip and notifies listeners with the tag list. Nothing happens when either the id
     * list or the snapshot is empty, so the remind lists are left untouched in that case.
     */
    private void removeBooks(List<String> bookIds) {
        if (bookIds == null || bookIds.size() == 0 || shelfBooks == null || shelfBooks.size() == 0) {
            return;
        }
        try {
            int localBookSize = shelfBooks.size();
            // Walks indexes downward so that removing index i does not shift entries that have not
            // been visited yet.
            for (int i = localBookSize - 1; i >= 0; --i) {
                AddShelfBookInfo shelfBook = shelfBooks.get(i);
                final int bookIdsSize = bookIds.size();
                int count = 0;
                for (; count < bookIdsSize; ++count) {
                    if (!TextUtils.isEmpty(bookIds.get(count)) && TextUtils.equals(String.valueOf(shelfBook.bookId), bookIds.get(count))) {
                        shelfBooks.remove(i);
                    }
                }
            }
            // remindTagBooks, remindBooks and lastRemindBooks are matched by converting bookId to
            // a string and checking whether bookIds contains it.
            if (remindTagBooks != null && remindTagBooks.size() > 0) {
                for (int i = remindTagBooks.size() - 1; i >= 0; --i) {
                    if (bookIds.contains(remindTagBooks.get(i).bookId + "")) {
                        remindTagBooks.remove(i);
                    }
                }
            }
            if (remindBooks != null && remindBooks.size() > 0) {
                for (int i = remindBooks.size() - 1; i >= 0; --i) {
                    if (bookIds.contains(remindBooks.get(i).bookId + "")) {
                        remindBooks.remove(i);
                    }
                }
            }
            if (lastRemindBooks != null && lastRemindBooks.size() > 0) {
                for (int i = lastRemindBooks.size() - 1; i >= 0; --i) {
                    if (bookIds.contains(lastRemindBooks.get(i).bookId + "")) {
                        lastRemindBooks.remove(i);
                    }
                }
            }
            // syncRemindBooks recomputes isChecked on shelf items and may replace lastRemindBooks.
            // updateSignTip then adds or drops the tip based on the stored flag.
            syncRemindBooks();
            updateSignTip();
            notifyListeners(true, remindTagBooks, "");
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Drops entries whose stored time is older than CACHE_EXPIRE_TIME milliseconds or whose price
     * is zero or less. Free books therefore never remain in the snapshot after a load. Exceptions
     * are swallowed, which leaves whatever was removed so far.
     */
    private void removeExpiredBooks() {
        if (shelfBooks != null && shelfBooks.size() > 0) {
            try {
                long now = System.currentTimeMillis();
                for (int i = shelfBooks.size() - 1; i >= 0; --i) {
                    AddShelfBookInfo item = shelfBooks.get(i);
                    if (now - item.time > CACHE_EXPIRE_TIME || item.price <= 0f) {
                        shelfBooks.remove(i);
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * 应该放在线程中进行，因为里面有存文件的代码
     */
    private void mergePriceInfo(PriceRemindList res) {
        // Upserts each returned book: every snapshot entry with the same id is refreshed with the
        // new price and the current time, and an id with no entry is appended as a new one. The
        // list is then saved, which means file I/O on the calling thread.
        if (res != null && res.bookLists != null && res.bookLists.size() > 0) {
            if (shelfBooks == null) {
                shelfBooks = new CopyOnWriteArrayList<>();
            }
            int c = res.bookLists.size();
            for (int i = 0; i < c; ++i) {
                PriceRemindBook resultItem = res.bookLists.get(i);
                int localBookSize = shelfBooks.size();
                boolean isAdded = false;
                for (int j = 0; j < localBookSize; ++j) {
                    AddShelfBookInfo shelfBook = shelfBooks.get(j);
                    // The inner loop does not stop at the first match, so duplicate entries for
                    // one id are all refreshed.
                    if (shelfBook.bookId == resultItem.bookId) {
                        shelfBook.setBookInfoWithCurPrice(resultItem.bookId, resultItem.price, resultItem.feeUnit, resultItem.isAsset, System.currentTimeMillis(),resultItem.price,true);
                        isAdded = true;
                    }
                }
                if (!isAdded) {
                    // The new price is passed both as the base price and as the current price, and
                    // true is passed as the final argument, just as in the update call above.
                    AddShelfBookInfo shelfBook = new AddShelfBookInfo(resultItem.bookId, resultItem.price, resultItem.feeUnit, resultItem.isAsset, System.currentTimeMillis(),resultItem.price,true);
                    shelfBooks.add(shelfBook);
                }
            }
            saveShelfCache();
        }
    }

    /**
     * Sets the interval in memory and persists it under KEY_SWITCH_PRICE_REMIND, so a later
     * loadRefreshInterval reads the same value back.
     */
    public void setRefreshInterval(long seconds) {
        refreshIntervalSeconds = seconds;
        SPHelper.getInstance().setLong(KEY_SWITCH_PRICE_REMIND, seconds);
    }

    /**
     * Reads the stored interval with a default of 0 and returns false regardless of the value
     * read.
     */
    public boolean loadRefreshInterval() {
        refreshIntervalSeconds = SPHelper.getInstance().getLong(KEY_SWITCH_PRICE_REMIND, 0);
        return false;
    }

    /**
     * Returns true when more than the interval has passed since lastRefreshTime, and records the
     * current time in that case. The call itself therefore uses up the window: with an interval of
     * 3600 and a last time of 1000, a call at 5000 returns true and a second call at 5000 returns
     * false.
     */
    public boolean isRefreshDue() {
        long now = System.currentTimeMillis() / 1000;
        if (now - lastRefreshTime > refreshIntervalSeconds) {
            lastRefreshTime = now;
            return true;
        }
        return false;
    }

    public void setCallback(RemindCallback callback) {
        this.callback = callback;
    }

    /**
     * Stores a single listener reference. notifyListeners only iterates the listeners list, so
     * this field is separate from it.
     */
    public void setListener(PriceRemindListener listener) {
        this.listener = listener;
    }

    /**
     * Creates the list lazily and ignores a listener that is already registered, so adding twice
     * gives one callback per event.
     */
    public void addListener(PriceRemindListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * success true calls onRemindUpdated with the given list and message. success false calls
     * onRemindCleared. A null listeners list sends nothing.
     */
    private void notifyListeners(boolean success, List<PriceRemindBook> resultBooks, String msg) {
        if (listeners != null && listeners.size() > 0) {
            for (PriceRemindListener listener : listeners) {
                if (listener != null) {
                    if (success) {
                        listener.onRemindUpdated(resultBooks, msg);
                    } else {
                        listener.onRemindCleared();
                    }
                }
            }
        }
    }

    /**
     * Drops every listener and also schedules a save of the shelf snapshot on a pool thread.
     */
    public void clearListeners() {
        if (listeners != null) {
            listeners.clear();
            listeners = null;
        }
        saveShelfCacheAsync();
    }

    /**
     * Moves the file write off the caller's thread. This is needed on UI-thread paths such as
     * loadNextShelfBatch.
     */
    private void saveShelfCacheAsync() {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                saveShelfCache();
            }
        });
    }

    /**
     * On a pool thread, the first call loads the snapshot, prunes expired or free entries and
     * restores the previous tag list, in that order, so pruning sees loaded data. Later calls skip
     * all three steps and go straight to refreshPriceInfo.
     */
    public void loadCacheAsync() {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                if (shelfBooks == null) {
                    loadShelfCache();
                    removeExpiredBooks();
                    loadLastRemindBooks();
                }
                refreshPriceInfo();
            }
        });
    }

    /**
     * 根据刷新时间和网络情况刷新书籍价格
     */
    private void refreshPriceInfo() {
        //判断刷新间隔
        if (!loadRefreshInterval() || !isRefreshDue()) {
            return;
        }
        //是否有网络
        if (PluginRely.getNetTypeImmediately() == -1) {
            // A network type of -1 ends the refresh without a request or a listener call.
            return;
        }
        // An empty snapshot also ends the refresh without notifying listeners.
        if (shelfBooks == null || shelfBooks.size() == 0) {
            return;
        }
        // The batch map is reused across refreshes and cleared so that keys from a longer earlier
        // run cannot become the next batch of this one.
        if (shelfBatches == null) {
            shelfBatches = new ConcurrentHashMap<>();
        }
        shelfBatches.clear();
        remindMsg = null;
        final int c = shelfBooks.size();
        // Example with 30 books: pageCount is min(2, 5) = 2, giving batches 0 = books 0 to 11 and
        // 1 = books 12 to 23. Since 2 < 5 and 30 % 12 = 6, batch 2 = books 24 to 29. With 5 books,
        // pageCount is 0 and the remainder alone becomes batch 0.
        int pageCount = Math.min(c / PAGE_SIZE, MAX_PAGES);
        for (int i = 0; i < pageCount; ++i) {
            List<AddShelfBookInfo> subList = new ArrayList<>();
            // subList is a view, so it is copied into a new ArrayList that does not depend on
            // later changes to shelfBooks.
            subList.addAll(shelfBooks.subList(i * PAGE_SIZE, (i + 1) * PAGE_SIZE));
            shelfBatches.put(i, subList);
        }
        if (pageCount < MAX_PAGES && c % PAGE_SIZE > 0) {
            List<AddShelfBookInfo> subList = new ArrayList<>();
            subList.addAll(shelfBooks.subList(pageCount * PAGE_SIZE, shelfBooks.size()));
            // Using the map size as the key puts the remainder right after the full batches.
            shelfBatches.put(shelfBatches.size(), subList);
        }
        // Old drop lists are cleared so that this run's batches build them from scratch. The list
        // objects stay, so references returned earlier by getRemindBooks see the change.
        if (remindTagBooks != null) {
            remindTagBooks.clear();
        }
        if (remindBooks != null) {
            remindBooks.clear();
        }
        // Starts the chain at batch 0. Each response schedules the next index on the UI thread.
        requestShelfBatch(shelfBatches.get(0), 0);
    }

    /**
     * An empty batch map reports a failure. Past the last batch, tags are synced, the tip updated,
     * the snapshot saved off-thread and listeners given the full drop list with the last message.
     */
    private void loadNextShelfBatch(int nextIndex) {
        if (shelfBatches == null || shelfBatches.size() == 0) {
            notifyListeners(false, null, null);
        } else {
            List<AddShelfBookInfo> nextList = shelfBatches.get(nextIndex);
            if (nextList == null) {
                syncRemindBooks();
                updateSignTip();
                saveShelfCacheAsync();
                notifyListeners(true, getRemindBooks(), remindMsg);
            } else if (nextList != null) {
                requestShelfBatch(nextList, nextIndex);
            }
        }
    }

    /**
     * Single-shot price lookup used when a book is added. The response is parsed and merged into
     * the snapshot on a pool thread, and no listener is notified.
     */
    private void requestRemindPrices(List<String> bookIds) {
        if (bookIds != null && bookIds.size() > 0) {
            Map<String , String> paramMap = new ArrayMap<>();
            // The signed user parameters are sent as the POST body, while the comma-joined ids
            // travel in the URL query.
            paramMap.put("usr",Account.getInstance().getUserName());
            BaseAccountLogin.signParams(paramMap);
            Map<String, Object> param = new ArrayMap<>();
            StringBuilder ids = new StringBuilder();
            int bookSize = bookIds.size();
            for (int i = 0; i < bookSize; ++i) {
                ids.append(bookIds.get(i));
                if (i != bookSize - 1) {
                    ids.append(",");
                }
            }
            param.put("bookIds", ids.toString());
            PluginRely.IPluginHttpListener httpListener = new PluginRely.IPluginHttpListener() {
                @Override
                public <T> void onHttpEvent(int i, Object data, Object... objects) {
                    switch (i) {
                        case 5:
                            if (data != null && data instanceof String) {
                                ThreadPool.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        PriceRemindList result = parsePriceRemind((String) data);
                                        mergePriceInfo(result);
                                    }
                                });
                            }
                            break;
                    }
                }
            };
            try {
                PluginRely.postUrlString(false, PluginRely.appendURLParam(BOOK_DETAIL_URL+"bookIds=" + ids), httpListener, null, Util.getUrledParamStr(paramMap,""));
            } catch (UnsupportedEncodingException e) {
                LOG.e(e);
            }
        }
    }

    /**
     * Sends one shelf batch. index is the batch key, and a negative index handles the response
     * without advancing any chain.
     */
    public void requestShelfBatch(List<AddShelfBookInfo> list, int index) {
        if (list != null && list.size() > 0) {
            Map<String , String> paramMap = new ArrayMap<>();
            paramMap.put("usr",Account.getInstance().getUserName());
            BaseAccountLogin.signParams(paramMap);
            Map<String, Object> param = new ArrayMap<>();
            StringBuilder ids = new StringBuilder();
            int bookSize = list.size();
            for (int i = 0; i < bookSize; ++i) {
                if (list.get(i) != null && list.get(i).bookId > 0) {
                    ids.append(list.get(i).bookId);
                    if (i != bookSize - 1) {
                        ids.append(",");
                    }
                }
            }
            param.put("bookIds", ids.toString());
            PluginRely.IPluginHttpListener httpListener = new PluginRely.IPluginHttpListener() {
                @Override
                public <T> void onHttpEvent(int i, Object data, Object... objects) {
                    switch (i) {
                        case -1:
                        case 0:
                            // Events -1 and 0 still move on to the next batch, so one failed batch
                            // does not stop the chain before the final notification.
                            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (index >= 0) {
                                        loadNextShelfBatch(index + 1);
                                    }
                                }
                            });
                            break;
                        case 5:
                            if (data != null && data instanceof String) {
                                // Parsing runs on the callback thread. Applying the prices and
                                // advancing the chain run on the UI thread, which keeps the remind
                                // lists changed from a single thread during the chain.
                                PriceRemindList result = parsePriceRemind((String) data);
                                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        applyRemindPrices(list, result);
                                        if (index >= 0) {
                                            loadNextShelfBatch(index + 1);
                                        }
                                    }
                                });
                            }
                            break;
                    }
                }
            };
            try {
                PluginRely.postUrlString(false, PluginRely.appendURLParam(BOOK_DETAIL_URL +"bookIds=" + ids), httpListener, null, Util.getUrledParamStr(paramMap,""));
            } catch (UnsupportedEncodingException e) {
                LOG.e(e);
            }
        }
    }

    /**
     * Returns null for empty text, invalid JSON or a missing body. bookLists stays null when the
     * array is missing or empty. A missing price becomes NaN, because optDouble returns NaN by
     * default.
     */
    private PriceRemindList parsePriceRemind(String json) {
        PriceRemindList result = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject root = new JSONObject(json);
                if (root != null) {
                    JSONObject body = root.optJSONObject("body");
                    if (body != null) {
                        result = new PriceRemindList();
                        result.msg = body.optString("msg");
                        org.json.JSONArray bookList = body.optJSONArray("bookLists");
                        if (bookList != null && bookList.length() > 0) {
                            result.bookLists = new ArrayList<>();
                            int c = bookList.length();
                            for (int i = 0; i < c; ++i) {
                                JSONObject item = bookList.optJSONObject(i);
                                if (item != null) {
                                    PriceRemindBook book = new PriceRemindBook();
                                    book.bookId = item.optInt("bookId");
                                    book.bookName = item.optString("bookName");
                                    book.bookType = item.optInt("bookType");
                                    book.pic = item.optString("pic");
                                    book.isAsset = item.optBoolean("isAsset");
                                    book.feeUnit = item.optInt("feeUnit");
                                    book.author = item.optString("author");
                                    book.buyStr = item.optString("buyStr");
                                    book.readStr = item.optString("readStr");
                                    book.price = (float) item.optDouble("price");
                                    book.url = item.optString("url");
                                    result.bookLists.add(book);
                                }
                            }
                        }
                    }
                }

            } catch (JSONException e) {
                LOG.e(e);
            }
        }
        return result;
    }

    /**
     * @param localBooks 本地书架的数据
     * @param resultBooks 返回的价格数据，网络数据
     */
    private void applyRemindPrices(List<AddShelfBookInfo> localBooks, PriceRemindList resultBooks) {
        // Matches each local book of the batch with the response by id and records drops. A null
        // response or a null book list skips the batch entirely, so remindMsg is kept from earlier
        // batches.
        if (localBooks == null || resultBooks == null || resultBooks.bookLists == null) {
            return;
        }
        // Each batch overwrites the message, so the last batch with a list decides the tip text.
        remindMsg = resultBooks.msg;
        if (remindTagBooks == null) {
            remindTagBooks = new ArrayList<>();
        }
        if (remindBooks == null) {
            remindBooks = new ArrayList<>();
        }
        try {
            final int c = localBooks.size();
            for (int i = 0; i < c; ++i) {
                AddShelfBookInfo localBook = localBooks.get(i);
                // Books stored with a price of zero or less are treated as free and never produce
                // a drop.
                float localBookPrice = Float.parseFloat(localBook.price + "");
                if (localBookPrice <= 0) {
                    //通过价格判断是否免费
                    continue;
                }
                final int resultCount = resultBooks.bookLists.size();
                for (int j = 0; j < resultCount; ++j) {
                    PriceRemindBook resultBook = resultBooks.bookLists.get(j);
                    if (localBook.bookId == resultBook.bookId) {
                        // Only non-asset books whose feeUnit equals 10 are compared.
                        if (!resultBook.isAsset &&  resultBook.feeUnit == 10) {
                            // Example: a stored price of 10.0 and a new price of 7.0 give (10 - 7)
                            // / 10 = 0.3, which is above 0.2, so remindPrice becomes 3.0 and the
                            // book enters remindBooks.
                            float dropRatio = (localBook.price - resultBook.price) / localBook.price;
                            //指定降价比才显示
                            if (!(dropRatio <= PRICE_DROP_RATIO)) {
                                resultBook.remindPrice = localBook.price - resultBook.price;
                                resultBook.add2ShelfTime = localBook.time;
                                remindBooks.add(resultBook);
                                //第一次在列表中，或者有到更低价
                                if (!localBook.isCanShowRemindTag) {
                                    // A book whose tag flag is off gets a tag only if the new
                                    // price is below its last curPrice. For example, curPrice 8.0
                                    // and new price 7.0 set the flag, while a new price of 8.0
                                    // leaves the book only in remindBooks. Once the flag is set,
                                    // later drops keep the tag even at an equal price.
                                    localBook.isCanShowRemindTag = resultBook.price < localBook.curPrice;
                                    if (!localBook.isCanShowRemindTag) {
                                        continue;
                                    }
                                }
                                remindTagBooks.add(resultBook);
                                // Recording the tagged price means that after removeRemindTag
                                // clears the flag, only a lower price than this one brings the tag
                                // back.
                                localBook.curPrice = resultBook.price;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the live list, which may be null before the first batch response. Callers see later
     * clears and additions made to it.
     */
    public List<PriceRemindBook> getRemindBooks() {
        return remindBooks;
    }

    /**
     * Sorts the shared list in place by PriceRemindBook's own ordering before returning it. An
     * empty list returns null.
     */
    public List<PriceRemindBook> getResultBooks() {
        if (resultBooks != null && resultBooks.size() > 0) {
            Collections.sort(resultBooks);
            return resultBooks;
        }
        return null;
    }

    /**
     * Reports success with a null list and a null message to every registered listener.
     */
    public void notifyEmpty() {
        notifyListeners(true, null, null);
    }

    /**
     * onRemindUpdated receives the drop list and message after a refresh or removal.
     * onRemindCleared is called when a chain finds no batches.
     */
    public interface PriceRemindListener {
        void onRemindUpdated(List<PriceRemindBook> books, String msg);

        void onRemindCleared();

    }

    /**
     * Used only by the detail chain. onRemindReady is called when resultBooks has entries at the
     * end, and onRemindEmpty is called with an empty message otherwise.
     */
    public interface RemindCallback {
        void onRemindReady();

        void onRemindEmpty(String msg);
    }

    /**
     * 同步书籍降价列表，并更新书架上书籍的降价标记
     */
    public synchronized void syncRemindBooks() {
        // Works only when the cloud shelf has items and drops exist. Otherwise isChecked flags,
        // the lists and the tip flag are all left as they are.
        if (CloudBookshelfSync.getInstance().getShelfItemCount() > 0 &&
                remindBooks != null && remindBooks.size() > 0) {
            // allIds collects every book id on the shelf and in recent items. checkedIds collects
            // those that currently carry a tag.
            List<Integer> checkedIds = new ArrayList<>();
            List<Integer> allIds = new ArrayList<>();
            int count = CloudBookshelfSync.getInstance().getShelfItemCount();
            for (int i = 0; i < count; ++i) {
                CloudBookshelfSync.ShelfEntry entry = CloudBookshelfSync.getInstance().getShelfItem(i);
                if (entry != null && entry.itemInfo != null) {
                    // Entries of type 2 are read as folders: their books are fetched by folder
                    // title and each one is flagged individually.
                    if (entry.itemInfo.type == 2) {
                        CopyOnWriteArrayList<BookItem2> folderBooks = CloudBookshelfSync.getInstance().getFolderBooks(entry.itemInfo.title);
                        if (folderBooks != null && folderBooks.size() > 0) {
                            int size = folderBooks.size();
                            for (int j = 0; j < size; ++j) {
                                BookItem2 bookItem2 = folderBooks.get(j);
                                if (bookItem2 != null) {
                                    allIds.add(bookItem2.bookId);
                                    bookItem2.isChecked = isInRemindTag(bookItem2.bookId);
                                    if (bookItem2.isChecked) {
                                        checkedIds.add(bookItem2.bookId);
                                    }
                                }
                            }
                        }
                    } else {
                        if (entry.book != null) {
                            entry.book.isChecked = isInRemindTag(entry.book.bookId);
                            allIds.add(entry.book.bookId);
                            if (entry.book.isChecked)
                                checkedIds.add(entry.book.bookId);
                        }
                    }
                }
            }

            // Recent items are flagged the same way, and their ids also count as being on the
            // shelf.
            if (CloudBookshelfSync.getInstance().getRecentItemCount() > 0) {
                for (int i = 0; i < CloudBookshelfSync.getInstance().getRecentItemCount(); ++i) {
                    CloudBookshelfSync.ShelfEntry entry = CloudBookshelfSync.getInstance().getRecentItem(i);
                    if (entry != null && entry.itemInfo != null && entry.book != null) {
                        entry.book.isChecked = isInRemindTag(entry.book.bookId);
                        allIds.add(entry.book.bookId);
                        if (entry.book.isChecked) {
                            checkedIds.add(entry.book.bookId);
                        }
                    }
                }
            }
            // Drops for books that are no longer on the shelf or in recents are removed. When
            // allIds is empty, remindBooks is kept as it is.
            if(remindBooks != null && remindBooks.size() > 0
                    && allIds.size() > 0){
                for (int i = remindBooks.size() - 1; i > -1; i--) {
                    PriceRemindBook priceRemindBook = remindBooks.get(i);
                    if(!allIds.contains(priceRemindBook.bookId)){
                        remindBooks.remove(i);
                    }
                }
            }
            if (this.remindTagBooks != null && this.remindTagBooks.size() > 0) {
                // Tags are trimmed to the checked ids only when at least one id is checked. With
                // none checked, remindTagBooks is left untouched.
                if(checkedIds.size() > 0) {
                    for (int i = remindTagBooks.size() - 1; i > -1; i--) {
                        PriceRemindBook priceRemindBook = remindTagBooks.get(i);
                        if (!checkedIds.contains(priceRemindBook.bookId)) {
                            remindTagBooks.remove(i);
                        }
                    }
                }
            }
            // The tip stays on once set, and also turns on when the tag list differs from the
            // previous one. When it is on, the current tags become the new baseline, so an
            // unchanged list later does not count as a change.
            boolean isChecked = isSignTipShown() || hasRemindChanged();
            setSignTipShown(isChecked);
            if(isChecked){
                if (lastRemindBooks == null) {
                    lastRemindBooks = new ArrayList<>();
                }
                lastRemindBooks.clear();
                if (remindTagBooks != null && remindTagBooks.size() > 0) {
                    lastRemindBooks.addAll(remindTagBooks);
                }
            }
        }
    }

    /**
     * Linear search by id in the tag list. A null or empty list gives false.
     */
    private boolean isInRemindTag(int bookId) {
        if (remindTagBooks != null && remindTagBooks.size() > 0) {
            for (PriceRemindBook remindTag : remindTagBooks) {
                if (bookId == remindTag.bookId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 降价列表是否发生变化
     */
    private boolean hasRemindChanged() {
        // An empty current tag list is never a change. An empty baseline with tags present is a
        // change, and so are differing sizes. Otherwise both lists are sorted and compared as id
        // strings and as price strings.
        if (remindTagBooks == null || remindTagBooks.size() == 0) {
            return false;
        }
        if (lastRemindBooks == null || lastRemindBooks.size() == 0) {
            return true;
        }
        if (remindTagBooks.size() != lastRemindBooks.size()) {
            return true;
        }
        // Example: tags [5 at 3.0, 9 at 4.5] give "5-9-" and "3.0-4.5-". A baseline of the same
        // books where book 9 is at 4.0 differs only in the price string, so the method returns
        // true.
        StringBuilder sb1 = new StringBuilder();
        StringBuilder sb2 = new StringBuilder();
        StringBuilder sb3 = new StringBuilder();
        StringBuilder sb4 = new StringBuilder();
        // Both lists are sorted in place, so the stored order of remindTagBooks and
        // lastRemindBooks changes as a side effect.
        Collections.sort(remindTagBooks);
        int size = remindTagBooks.size();
        for (int i = 0; i < size; ++i) {
            PriceRemindBook priceRemindBook = remindTagBooks.get(i);
            sb1.append(priceRemindBook.bookId);
            sb1.append("-");
            sb2.append(priceRemindBook.price);
            sb2.append("-");
        }
        Collections.sort(lastRemindBooks);
        int size2 = lastRemindBooks.size();
        for (int i = 0; i < size2; ++i) {
            PriceRemindBook priceRemindBook = lastRemindBooks.get(i);
            sb3.append(priceRemindBook.bookId);
            sb3.append("-");
            sb4.append(priceRemindBook.price);
            sb4.append("-");
        }
        if(!TextUtils.equals(sb1.toString(),sb3.toString())){
            return true;
        }
        if(!TextUtils.equals(sb2.toString(),sb4.toString())){
            return true;
        }
        return false;
    }

    /**
     * Returns source unchanged unless the tip flag is on, a message exists, there are drops and
     * the shelf has items. Otherwise it adds the tip to the front of the tip list.
     */
    public SignData attachSignTip(SignData source) {
        if (!isSignTipShown() || source == null || TextUtils.isEmpty(remindMsg) ||
               remindBooks == null || remindBooks.size() <= 0 || CloudBookshelfSync.getInstance().getShelfItemCount() <= 0) {
            return source;
        }
        // A single SignTip object is reused and updated in place, so the contains check here and
        // removeTip in removeSignTip both work on that same instance.
        if (signTip == null) {
            signTip = new SignData.SignTip(INVALID_ID, remindMsg, PageRouter.pageUrl("PriceRemindFragment"));
        } else {
            signTip.tipId = INVALID_ID;
            signTip.name = remindMsg;
            signTip.url = PageRouter.pageUrl("PriceRemindFragment");
        }
        // A tip already in the list is not added twice. A null tipList skips adding without error.
        if (source.tipList != null && !source.tipList.contains(signTip)) {
            source.addTip(signTip, 0);
        }
        return source;
    }

    /**
     * When the flag is off, any earlier tip is taken out. When it is on, the tip is attached to
     * the current sign data and saved asynchronously.
     */
    public void updateSignTip() {
        if (!isSignTipShown()) {
            removeSignTip();
            return;
        }
        SignData signData = attachSignTip(SignController.getInstance().getSignData());
        SignController.getInstance().saveSignDataAsync(signData);
    }

    /**
     * Only acts once a tip object exists. It also clears the stored flag, so later syncRemindBooks
     * calls turn the tip on again only if the tag list changes.
     */
    public void removeSignTip() {
        SignData signData = SignController.getInstance().getSignData();
        if (signData != null && signTip != null) {
            signData.removeTip(signTip);
            SignController.getInstance().saveSignDataAsync(signData);
            setSignTipShown(false);
        }
    }

    /**
     * Fetches the read-book endpoint with dk and the user name while showing a progress dialog.
     * The dialog is hidden on every handled event.
     */
    public void requestBuy(final Activity activity, String dt, String dk) {
        StringBuilder url = new StringBuilder(URL.URL_READ_BOOK);
        url.append("?dk=").append(dk);
        url.append("&usr=").append(PluginRely.getUserName());
        PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int i, Object data, Object... objects) {
                switch (i) {
                    // Events -1 and 0 show the generic load-error text.
                    case -1:
                    case 0:
                        PluginRely.hideProgressDialog();
                        PluginRely.showToast(activity.getString(R.string.chapter_page_load_error));
                        break;
                    case 5:
                        PluginRely.hideProgressDialog();
                        if (activity != null && !activity.isFinishing()) {
                            if (data != null && data instanceof String) {
                                try {
                                    JSONObject root = new JSONObject(data.toString());
                                    if (root != null) {
                                        int code = root.optInt("code");
                                        String msg = root.optString("msg");
                                        // code 0 passes the response body to the plugin's
                                        // JavaScript command handler.
                                        if (code == 0) {
                                            String body = root.optString("body");
                                            PluginRely.invokeJavascriptActionDoCommend(body);
                                        } else {
                                            // code 50000 opens login on the UI thread, provided
                                            // the activity is still alive. Any other code shows
                                            // the server message, or the generic error when the
                                            // message is empty.
                                            if (code == 50000) {
                                                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (activity != null && !activity.isFinishing()) {
                                                            PluginRely.login(activity);
                                                        }
                                                    }
                                                });
                                            } else {
                                                PluginRely.showToast(TextUtils.isEmpty(msg) ? activity.getString(R.string.chapter_page_load_error) : msg);
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    PluginRely.showToast(activity.getString(R.string.chapter_page_load_error));
                                    LOG.e(e);
                                }
                            }
                        }
                        break;
                }
            }
        };
        PluginRely.showProgressDialog("加载中...");
        PluginRely.getUrlString(false, PluginRely.appendURLParam(url.toString()), listener, null);
    }

    /**
     * Reads Data.Charging.OrderUrl. A missing level returns early and leaves orderUrl unchanged.
     */
    private void parseOrderUrl(String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONObject root = new JSONObject(json);
            JSONObject dataJson = root.optJSONObject("Data");
            if (dataJson == null) {
                return;
            }
            JSONObject chargingJson = dataJson.optJSONObject("Charging");
            if (chargingJson == null) {
                return;
            }
            orderUrl = chargingJson.optString("OrderUrl");
        } catch (JSONException e) {
            LOG.e(e);
        }
    }

    /**
     * Opens ActivityFee on the current activity for result code 4096, passing the order URL and a
     * start_from of 1, with a slide-in animation.
     */
    private void openFeeActivity() {
        if (TextUtils.isEmpty(orderUrl)) {
            return;
        }
        Intent intent = new Intent(APP.getCurrActivity(), ActivityFee.class);
        intent.putExtra("start_from", 1);
        intent.putExtra("feeUrl", orderUrl);
        APP.getCurrActivity().startActivityForResult(intent, 4096);
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.slide_in_bottom_500, 0);
    }

    /**
     * 分批加载降价列表书籍详情
     */
    public void loadRemindBatches() {
        // Splits remindBooks into batches exactly as refreshPriceInfo does, for example 14 drops
        // give batch 0 with 12 books and batch 1 with 2 books. It then requests details one batch
        // at a time under a progress dialog. With no drop list nothing starts and no dialog is
        // shown.
        if (getRemindBooks() == null) {
            return;
        }
        if (remindBatches == null) {
            remindBatches = new ConcurrentHashMap<>();
        }
        remindBatches.clear();
        final int c = getRemindBooks().size();
        int pageCount = Math.min(c / PAGE_SIZE, MAX_PAGES);
        for (int i = 0; i < pageCount; ++i) {
            List<PriceRemindBook> subList = new ArrayList<>();
            subList.addAll( getRemindBooks().subList(i * PAGE_SIZE, (i + 1) * PAGE_SIZE));
            remindBatches.put(i, subList);
        }
        if (pageCount < MAX_PAGES && c % PAGE_SIZE > 0) {
            List<PriceRemindBook> subList = new ArrayList<>();
            subList.addAll(getRemindBooks().subList(pageCount * PAGE_SIZE, getRemindBooks().size()));
            remindBatches.put(remindBatches.size(), subList);
        }
        // Old detail results are cleared so that mergeRemindResults builds this run's list from
        // scratch.
        if (resultBooks != null) {
            resultBooks.clear();
        }
        PluginRely.showProgressDialog("加载中...");
        // An empty drop list makes batch 0 null, and requestRemindPage then only hides the dialog
        // without calling any callback.
        requestRemindPage(remindBatches.get(0), 0);
    }

    /**
     * 发送网络请求获取一批降价书籍详情
     */
    private void requestRemindPage(List<PriceRemindBook> books, final int index) {
        // Same request shape as requestShelfBatch, but sent to the BOOK_DETAIL_URL_ZYBK endpoint,
        // and each response is merged into resultBooks.
        if (books != null && books.size() > 0) {
            Map<String , String> paramMap = new ArrayMap<>();
            paramMap.put("usr",Account.getInstance().getUserName());
            BaseAccountLogin.signParams(paramMap);
            Map<String, Object> param = new ArrayMap<>();
            StringBuilder ids = new StringBuilder();
            int bookSize = books.size();
            for (int i = 0; i < bookSize; ++i) {
                if (books.get(i) != null && books.get(i).bookId > 0) {
                    ids.append(books.get(i).bookId);
                    if (i != bookSize - 1) {
                        ids.append(",");
                    }
                }
            }
            param.put("bookIds", ids.toString());
            PluginRely.IPluginHttpListener httpListener = new PluginRely.IPluginHttpListener() {
                @Override
                public <T> void onHttpEvent(int i, Object data, Object... objects) {
                    switch (i) {
                        case -1:
                        case 0:
                            // A failed batch still advances the chain. With a negative index there
                            // is no chain, so the dialog is closed here.
                            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (index >= 0) {
                                        loadNextRemindBatch(index + 1);
                                    } else {
                                        PluginRely.hideProgressDialog();
                                    }
                                }
                            });
                            break;
                        case 5:
                            if (data != null && data instanceof String) {
                                PriceRemindList result = parsePriceRemind((String) data);
                                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mergeRemindResults(books, result);
                                        if (index >= 0) {
                                            loadNextRemindBatch(index + 1);
                                        } else {
                                            PluginRely.hideProgressDialog();
                                        }
                                    }
                                });
                            }
                            break;
                    }
                }
            };
            try {
                PluginRely.postUrlString(false, PluginRely.appendURLParam(BOOK_DETAIL_URL_ZYBK+"bookIds=" + ids), httpListener, null, Util.getUrledParamStr(paramMap,""));
            } catch (UnsupportedEncodingException e) {
                LOG.e(e);
            }
        }else{
            // Closes the dialog for an empty or null batch so the screen is not left loading.
            PluginRely.hideProgressDialog();
        }
    }

    /**
     * 加载下一批降价书籍
     */
    private void loadNextRemindBatch(int nextIndex) {
        // Past the last batch it closes the dialog and reports ready or empty through the
        // callback. A missing batch map reports a failure to the listeners instead.
        if (remindBatches == null || remindBatches.size() == 0) {
            notifyListeners(false, null, null);
            PluginRely.hideProgressDialog();
        } else {
            List<PriceRemindBook> nextList = remindBatches.get(nextIndex);
            if (nextList == null) {
                PluginRely.hideProgressDialog();
                if (resultBooks != null && resultBooks.size() > 0) {
                    if (callback != null) {
                        callback.onRemindReady();
                    }
                } else {
                    if (callback != null) {
                        callback.onRemindEmpty("");
                    }
                }
            } else if (nextList != null) {
                requestRemindPage(nextList, nextIndex);
            }
        }
    }

    /**
     * For each drop, finds the matching detail entry, copies the shelf time onto it and recomputes
     * the drop from the original stored price.
     */
    private void mergeRemindResults(List<PriceRemindBook> remindBooks, PriceRemindList results) {
        if (remindBooks == null || results == null || results.bookLists == null) {
            return;
        }
        if (resultBooks == null) {
            resultBooks = new ArrayList<>();
        }
        final int remindBookSize = remindBooks.size();
        for (int i = 0; i < remindBookSize; ++i) {
            PriceRemindBook remindBook = remindBooks.get(i);
            final int rSize = results.bookLists.size();
            for (int j = 0; j < rSize; ++j) {
                PriceRemindBook book = results.bookLists.get(j);
                if (remindBook.bookId == book.bookId) {
                    book.add2ShelfTime = remindBook.add2ShelfTime;
                    // remindBook.price plus remindPrice equals the original stored price, for
                    // example 7.0 + 3.0 = 10.0. A new price of 6.0 gives remindPrice 4.0, while
                    // 10.0 or more gives -1.
                    if (book.price >= (remindBook.price + remindBook.remindPrice)) {
                        // -1為表示沒有降價過
                        book.remindPrice = -1;
                    } else {
                        book.remindPrice = remindBook.price + remindBook.remindPrice - book.price;
                    }
                    resultBooks.add(book);
                }
            }
        }
    }

    /**
     * On a pool thread, removes the id from the tag list. Only if something was removed does it
     * clear the tag flag on matching snapshot entries and save, so a later tag then needs a price
     * below curPrice.
     */
    public void removeRemindTag(final int bookId) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                if (shelfBooks == null || shelfBooks.size() == 0 ){
                    return;
                }
                boolean isRemoved = false;
                if (remindTagBooks != null && remindTagBooks.size() > 0) {
                    for (int i = remindTagBooks.size() - 1; i >= 0; --i) {
                        if (remindTagBooks.get(i).bookId == bookId) {
                            remindTagBooks.remove(i);
                            isRemoved = true;
                        }
                    }
                }
                if (!isRemoved) {
                    return;
                }

                for (AddShelfBookInfo book : shelfBooks) {
                    if (book.bookId == bookId) {
                        book.isCanShowRemindTag = false;
                    }
                }
                saveShelfCacheAsync();
            }
        });
    }

    /**
     * Keeps the memory field and the stored preference in step, so the flag survives restarts.
     */
    public void setSignTipShown(boolean signTipShown) {
        this.signTipShown = signTipShown;
        SPHelper.getInstance().setBoolean(KEY_PRICE_REMIND_SIGN_TIP_SHOW, signTipShown);
    }

    /**
     * Always re-reads the preference, defaulting to true when it was never stored. The tip
     * therefore counts as on until something turns it off.
     */
    public boolean isSignTipShown() {
        signTipShown = SPHelper.getInstance().getBoolean(KEY_PRICE_REMIND_SIGN_TIP_SHOW, true);
        return signTipShown;
    }

    /**
     * 异步保存书架价格缓存和上次的降价列表
     */
    public void saveAllAsync() {
        // Saves the shelf snapshot first and then the tag baseline, both on one pool thread.
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                saveShelfCache();
                saveLastRemindBooks();
            }
        });
    }
}
