/*
 * Holds the reading state of one cartoon book: its BookItem, the chapter ("paint") list, the read
 * position, bookmarks, and the per-book update-notification and gift flags. loadBook starts a
 * background paint-list request. That request's listener replaces the paint list and rewrites the
 * book info before sending an app message, while server queries for the notify and gift flags run
 * in parallel. Pages are requested through downloadPage (chapter heads) and downloadPaint (single
 * pages), and cacheNeighbourPages prefetches ahead of the reader. release stops both loaders and
 * winds down the shared download, head and cart caches, and the static CartCache keeps a small
 * process-wide set of opened cart cores.
 */
package com.torbedor.iReader.cartoon;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.DB.TmpBookPrefs;
import com.torbedor.iReader.JNI.runtime.cartcore;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.cartoon.download.PaintHeadCache;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CartoonBookSession {
    /**
     * Size bound for CartCache; putCart trims the map back to this many entries after each insert.
     */
    private static final int CACHE_LIMIT = 2;

    private String bookId;
    /**
     * Set only by the gift request in fetchChapGift and never cleared, so once true it stays true
     * for this session.
     */
    private boolean hasGift = false;
    private BookItem bookItem;
    /**
     * Whether update notification is on for this book; written by loadUpdateNotify directly and by
     * fetchUpdateNotify and toggleUpdateNotify from inside their HTTP callbacks.
     */
    private boolean notifyOn;
    /**
     * Null until the first paint-list result arrives; getPaint and getChapterCount treat null as
     * an empty list.
     */
    private List<CartoonPaint> paints;
    /**
     * Cache keys that cacheNeighbourPages has already queued; each call replaces it with the keys
     * of its current window, so a page that falls out of the window can be queued again later.
     */
    private ArrayList<String> cachedPaths;
    private CartoonHeadManager paintLoader;

    public CartoonPageLoader paintCache;
    /**
     * Set together with pageOffset by setPosition and not otherwise changed in this class.
     */
    public int pageIndex;
    public int pageOffset;

    private Set<String> pendingKeys;

    /**
     * Receives the paint-list result from the thread started in loadBook. Message 2 and messages
     * 3/4 both store the list first, so receivers of 910009 or 910008 already see the new paints
     * and book info.
     */
    private CartoonPaintListListener downloadListener = new CartoonPaintListListener() {
        @Override
        public void onPaintListResult(int msgId, ParserPaints result, String errorMsg) {
            switch (msgId) {
                case 2:
                    applyPaints(result);
                    APP.sendMessage(910009, result);
                    break;
                case 3:
                case 4:
                    applyPaints(result);
                    APP.sendMessage(910008, result);
                    break;
                default:
                    break;
            }
        }
    };

    public CartoonBookSession(String bookId, int bookType, int bookSource) {
        cachedPaths = new ArrayList();
        this.bookId = bookId;
        paintLoader = new CartoonHeadManager();
        paintCache = new CartoonPageLoader();
        // bookItem may be null; the getters below fall back to -1 or "", but the bookmark methods,
        // clearNewChapter and applyPaints assume it is non-null.
        bookItem = CartoonUtils.openBookItem(this.bookId, bookType, bookSource);
    }

    public String getBookId() {
        return bookId;
    }

    public boolean isNotifyOn() {
        return notifyOn;
    }

    public long getBookItemId() {
        if (bookItem == null) {
            return -1;
        }
        return bookItem.mID;
    }

    public BookItem getBookItem() {
        return bookItem;
    }

    public int getBookSource() {
        if (bookItem == null) {
            return -1;
        }
        return bookItem.mBookSrc;
    }

    /**
     * Compares two positions as (page index, offset) pairs: index first, offset only on a tie. For
     * example {3,2} against a stored {3,1} gives true, while {2,9} against {3,0} gives false. An
     * empty argument counts as after any position.
     */
    public boolean isPositionAfter(String position) {
        if (StringUtil.isEmpty(position)) {
            return true;
        }
        int[] indexArray1 = CartoonUtils.parseOpenPosition(position);
        int[] indexArray2 = CartoonUtils.parseOpenPosition(getReadPosition());
        return indexArray1[0] > indexArray2[0] || (indexArray1[0] == indexArray2[0] && indexArray1[1] > indexArray2[1]);
    }

    public String getReadPosition() {
        return bookItem == null ? "" : bookItem.mReadPosition;
    }

    public int getReadPageIndex() {
        return parsePageIndex(getReadPosition());
    }

    /**
     * Returns -1 for an empty position, so a book never read reports page index -1 and offset -1.
     */
    public int parsePageIndex(String position) {
        if (StringUtil.isEmpty(position)) {
            return -1;
        }
        return CartoonUtils.parseOpenPosition(position)[0];
    }

    public int getReadOffset() {
        return parseOffset(getReadPosition());
    }

    public int parseOffset(String position) {
        if (StringUtil.isEmpty(position)) {
            return -1;
        }
        return CartoonUtils.parseOpenPosition(position)[1];
    }

    /**
     * Updates the in-memory fields and persists the position on bookItem through CartoonUtils; the
     * first argument goes to pageIndex and the second to pageOffset.
     */
    public void setPosition(int paintIndex, int pageIndex) {
        this.pageIndex = paintIndex;
        this.pageOffset = pageIndex;
        CartoonUtils.setReadPosition(bookItem, paintIndex, pageIndex);
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * Stores bookItem's current read position as the bookmark, so the position must be set first;
     * returns true unless the insert returned -1.
     */
    public boolean addBookMark(String summary) {
        BookMark bookMark = new BookMark();
        bookMark.mPositon = bookItem.mReadPosition;
        bookMark.mBookID = bookItem.mID;
        bookMark.mSummary = summary;
        bookMark.mDate = System.currentTimeMillis();
        long result = DBAdapter.getInstance().insertBookMark(bookMark);
        return result != -1;
    }

    /**
     * Looks up by book id and the current read position, the same pair removeBookMark deletes by.
     */
    public boolean hasBookMark() {
        BookMark bookMark = new BookMark();
        bookMark.mPositon = bookItem.mReadPosition;
        bookMark.mBookID = bookItem.mID;
        return DBAdapter.getInstance().queryByUniQuecheckBookMarkExsit(bookMark.mBookID, bookMark.mPositon);
    }

    public boolean removeBookMark() {
        return DBAdapter.getInstance().deleteBookMark(bookItem.mID, bookItem.mReadPosition);
    }

    /**
     * The paint list arrives asynchronously through downloadListener; the third request flag is
     * true only when the book has new chapters. The notify and gift queries start right after,
     * without waiting for the list.
     */
    public void loadBook() {
        CartoonPaintListThread.PaintListRequest request = new CartoonPaintListThread.PaintListRequest(true, true, bookItem != null && bookItem.mNewChapCount > 0, bookId);
        CartoonPaintListThread thread = new CartoonPaintListThread(request);
        thread.setListener(downloadListener);
        thread.start();
        fetchUpdateNotify();
        fetchChapGift();
    }

    /**
     * Returns null for an index outside 0..size-1, including while no list has loaded.
     */
    public CartoonPaint getPaint(int index) {
        int count = paints == null ? 0 : paints.size();
        if (index < 0 || index >= count) return null;
        return paints.get(index);
    }

    public String getPaintName(int index) {
        CartoonPaint paint = getPaint(index);
        return paint == null ? "" : paint.mPaintName;
    }

    /**
     * Stops both loaders before touching the shared singletons. This book's download task is
     * paused, its head cache flushed, then the task removed, and every head load and every cached
     * cart core is closed, not only this book's.
     */
    public void release() {
        if (paintLoader != null) {
            paintLoader.stop();
        }
        if (paintCache != null) {
            paintCache.stop();
        }
        CartoonDownloadManager.getInstance().pauseTask(String.valueOf(bookId));
        PaintHeadCache.getInstance().flush(bookId);
        CartoonDownloadManager.getInstance().removeTask(bookId);
        com.torbedor.iReader.cartoon.download.CartoonHeadManager.getInstance().cancelAll();
        CartCache.closeAll();
    }

    /**
     * Only drops queued page tasks; the loader itself keeps running, unlike in release.
     */
    public void pause() {
        if (paintCache != null) {
            paintCache.clearTasks();
        }
    }

    /**
     * paintIndex counts from 1. Below 1 the request is before the first paint, above
     * getChapterCount it is past the last, and in either case nothing is queued; a special-type
     * priority also reports isBookOver through message 910020 or 910019. With 12 chapters,
     * paintIndex 13 returns with 910019. A chapter count of 0 disables the upper check.
     */
    public void downloadPage(String paintPath, int paintIndex, int pageIndex, int priority) {
        if (paintIndex < 1) {
            if (CartoonUtils.isSpecialType(priority)) {
                APP.sendMessage(910020, Boolean.valueOf(isBookOver()));
            }
            return;
        }
        int chapterCount = getChapterCount();
        if (chapterCount != 0 && paintIndex > chapterCount) {
            if (CartoonUtils.isSpecialType(priority)) {
                APP.sendMessage(910019, Boolean.valueOf(isBookOver()));
            }
            return;
        }
        // The head path comes from book id and paint index, so each paint maps to one head file.
        String headPath = PATH.getCartoonPaintHeadPath(this.bookId, String.valueOf(paintIndex));
        paintLoader.addTask(paintPath, headPath, this.bookId, paintIndex, pageIndex, priority);
    }

    private boolean isPageCached(String bookId, int pageId) {
        boolean inPageIds = com.torbedor.iReader.cartoon.download.CartoonHeadManager.getInstance().pageIds.contains(pageId);
        return FILE.isExist(bookId) && !inPageIds;
    }

    /**
     * Ignores a missing loader, page or chapter, so callers may pass a page whose head lacks
     * chapter data.
     */
    public void downloadPaint(CartoonPaintHead.PageInfo info, int priority) {
        if (paintCache == null || info == null || info.chapter == null) return;
        paintCache.createTask(info, info.imageUrl, priority);
    }

    // Queues the next five pages, continuing into the following paint when this one runs out.
    public void cacheNeighbourPages(CartoonPaintHead head, String bookId, int paintIndex, int pageIndex) {
        LOG.I("LOG", "PostionCache:" + paintIndex + "  " + pageIndex);
        if (head == null) return;

        // The window covers pageIndex+1 up to pageIndex+5. With pageIndex 8 and 10 pages in the
        // head, only page 9 comes from this paint, index ends at 10 and remaining is 4, so pages 1
        // to 4 of the next paint follow.
        int prevPageIndex = pageIndex + 1;
        int cacheLimit = pageIndex + 6;
        int totalPageCount = head.getPageSize();
        int nextPaintIndex = paintIndex + 1;
        ArrayList<String> newCached = new ArrayList<String>();
        int index = prevPageIndex;
        for (; index < cacheLimit && index < totalPageCount; ++index) {
            CartoonPaintHead.PageInfo pageInfo = head.getPage(index);
            String key = CartoonUtils.makePageCacheKey(bookId, paintIndex, pageInfo.pageId);
            newCached.add(key);
            // Only keys not queued by an earlier call are downloaded, so overlapping windows do
            // not re-request pages.
            if (!cachedPaths.contains(key)) {
                cachedPaths.add(key);
                downloadPaint(pageInfo, 10);
            }
        }
        int remaining = cacheLimit - index;
        if (remaining > 0) {
            String nextPaintPath = PATH.getPaintPath(bookId, String.valueOf(nextPaintIndex));
            int count = 1;
            // Next-paint pages are numbered from 1 here, while keys for the current paint use the
            // head's pageId.
            for (; count <= remaining; ++count) {
                String key = CartoonUtils.makePageCacheKey(bookId, nextPaintIndex, count);
                newCached.add(key);
                if (!cachedPaths.contains(key)) {
                    ArrayList<String> keys = cachedPaths;
                    keys.add(key);
                    CartoonPaintHead nextHead = com.torbedor.iReader.cartoon.download.CartoonHeadManager.getInstance().getCachedHead(PATH.getCartoonPaintHeadPath(bookId, String.valueOf(nextPaintIndex)));
                    // Without a cached head for the next paint, the head itself is requested once
                    // through downloadPage and the loop stops, since its pages cannot be located
                    // yet; if canLoad refuses, the loop goes on to the next count.
                    if (nextHead == null) {
                        if (com.torbedor.iReader.cartoon.download.CartoonHeadManager.getInstance().canLoad(bookId, nextPaintIndex)) {
                            downloadPage(nextPaintPath, nextPaintIndex, count, 10);
                            LOG.I("LOG", "PostionCache nextPaint:" + nextPaintIndex + "  PageIndex:" + count);
                            break;
                        }
                    } else {
                        CartoonPaintHead.PageInfo pageInfo2 = nextHead.getPage(count);
                        // Returns at once when the page is absent, so cachedPaths keeps the
                        // previous list plus the keys added so far instead of the new window.
                        if (pageInfo2 == null || pageInfo2.chapter == null) {
                            return;
                        }
                        downloadPaint(pageInfo2, 10);
                    }
                }
            }
        }
        // Keys outside the current window are dropped here.
        cachedPaths = newCached;
    }

    public void clearNewChapter() {
        bookItem.mNewChapCount = 0;
        CartoonUtils.updateBookInfo(bookItem);
    }

    /**
     * bookId must be a decimal integer; otherwise parseInt throws before anything is deleted.
     */
    public void deleteBook() {
        int localId = Integer.parseInt(bookId);
        DBAdapter.getInstance().deleteBookByBookId(localId);
        BaseBook.deleteBook2(bookItem);
    }

    /**
     * Replaces the whole paint list. Name and author are kept when the server sends empty ones,
     * while the over status becomes 1 only for "Y" and 0 for anything else, including a missing
     * value. The changed info is written back through updateBookInfo.
     */
    private void applyPaints(ParserPaints parsed) {
        if (parsed == null) return;
        paints = parsed.getPaints();
        if (!StringUtil.isEmpty(parsed.mCartoonName)) {
            bookItem.mName = parsed.mCartoonName;
        }
        if (!StringUtil.isEmpty(parsed.mCartoonAuthor)) {
            bookItem.mAuthor = parsed.mCartoonAuthor;
        }
        bookItem.mBookOverStatus = (parsed.mCartoonStatus != null && parsed.mCartoonStatus.equals("Y")) ? 1 : 0;
        CartoonUtils.updateBookInfo(bookItem);
    }

    public boolean isBookOver() {
        return bookItem != null && bookItem.mBookOverStatus == 1;
    }

    /**
     * Takes the larger of the loaded list size and the count stored under "bookKey"+bookId. Before
     * the list loads, a stored 30 still allows paint 30, and a shorter fresh list does not lower
     * the count.
     */
    public int getChapterCount() {
        int size = paints == null ? 0 : paints.size();
        int saved = TmpBookPrefs.getInstance().getInt("bookKey" + bookId, 0);
        return Math.max(size, saved);
    }

    /**
     * Asks for the opposite of the current state (set=1 when off), but notifyOn takes the state
     * the server returns, not the requested one; the new state is saved locally and logged only
     * when the body is present.
     */
    public void toggleUpdateNotify() {
        if (StringUtil.isEmpty(bookId)) return;
        String url = URL.URL_CHANGE_UPDATE_NOTIFY + "&bookId=" + bookId + "&set=" + (!notifyOn ? 1 : 0);
        PluginRely.IPluginHttpListener callback = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int event, Object response, Object... params) {
                String respStr = String.valueOf(response);
                switch (event) {
                    // Event 0 shows the no-network toast; events other than 0 and 5 are ignored.
                    case 0:
                        // Toasts are posted through the application handler rather than shown from
                        // inside the callback.
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                APP.showToast(R.string.open_book_drm_no_net);
                            }
                        });
                        break;
                    case 5:
                        if (respStr != null) {
                            try {
                                JSONObject obj = new JSONObject(respStr);
                                int code = obj.optInt("code");
                                if (code == 0) {
                                    JSONObject body = obj.optJSONObject("body");
                                    if (body != null) {
                                        notifyOn = body.optBoolean("state");
                                        saveUpdateNotify(bookId, notifyOn);
                                        logUpdateNotify(bookId, bookItem.mName, notifyOn);
                                    }
                                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            APP.showToast(notifyOn ? R.string.toast_update_notify_on : R.string.toast_update_notify_off);
                                        }
                                    });
                                } else {
                                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            APP.showToast(R.string.toast_update_notify_failed);
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                LOG.e(e);
                                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        APP.showToast(R.string.toast_update_notify_failed);
                                    }
                                });
                            }
                        }
                        break;
                }
            }
        };
        PluginRely.getUrlString(false, PluginRely.appendURLParam(url), callback, null);
    }

    /**
     * Offline (network type -1) it falls back to the locally saved list. Online, notifyOn changes
     * only on a code-0 reply with a body; failures leave the previous value, and nothing is saved
     * locally.
     */
    private void fetchUpdateNotify() {
        if (StringUtil.isEmpty(bookId)) return;
        if (Device.getNetworkType() == -1) {
            loadUpdateNotify();
            return;
        }
        String url = URL.URL_GET_UPDATE_NOTIFY + "&bookId=" + bookId;
        PluginRely.IPluginHttpListener callback = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int event, Object response, Object... params) {
                String respStr = String.valueOf(response);
                switch (event) {
                    case 0:
                        break;
                    case 5:
                        if (respStr != null) {
                            try {
                                JSONObject obj = new JSONObject(respStr);
                                int code = obj.optInt("code");
                                if (code == 0) {
                                    JSONObject body = obj.optJSONObject("body");
                                    if (body != null) {
                                        notifyOn = body.optBoolean("state");
                                    }
                                }
                            } catch (JSONException e) {
                                LOG.e(e);
                            }
                        }
                        break;
                }
            }
        };
        PluginRely.getUrlString(false, PluginRely.appendURLParam(url), callback, null);
    }

    /**
     * If no user name is set it returns without touching notifyOn. Otherwise notifyOn is true only
     * when the decimal hashCode of bookId+userName appears among the comma-separated entries.
     */
    public void loadUpdateNotify() {
        String savedStr = SPHelperTemp.getInstance().getString("serialNotify", "");
        if (StringUtil.isEmpty(savedStr)) {
            notifyOn = false;
            return;
        }
        String[] ids = savedStr.split(",");
        if (ids.length == 0) {
            notifyOn = false;
            return;
        }
        String userName = Account.getInstance().getUserName();
        if (StringUtil.isEmpty(userName)) return;
        int bookHash = (bookId + userName).hashCode();
        int i = 0;
        while (i < ids.length) {
            if (ids[i].equals(String.valueOf(bookHash))) {
                notifyOn = true;
                return;
            }
            i++;
        }
        notifyOn = false;
    }

    // Keeps a comma-separated list of (bookId + userName) hashes, newest first, holding at most 20 entries.
    public static void saveUpdateNotify(String bookId, boolean on) {
        String savedStr = SPHelperTemp.getInstance().getString("serialNotify", "");
        String userName = Account.getInstance().getUserName();
        if (StringUtil.isEmpty(userName)) return;
        int bookHash = (bookId + userName).hashCode();
        ArrayList<String> idList = new ArrayList();
        if (!StringUtil.isEmpty(savedStr) && !StringUtil.isEmpty(savedStr.trim())) {
            idList.addAll(Arrays.asList(savedStr.split(",")));
        }
        // existed is true when the hash was not in the list. Turning on always moves the entry to
        // the front; with 20 other entries, index 19 is dropped first, so 20 become 19 plus the
        // new one. Turning off just removes the entry.
        boolean existed = !idList.remove(String.valueOf(bookHash));
        if (on) {
            if (existed && idList.size() >= 20) {
                idList.remove(19);
            }
            idList.add(0, String.valueOf(bookHash));
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < idList.size()) {
            if (i != 0) {
                sb.append(",");
            }
            sb.append(idList.get(i));
            i++;
        }
        SPHelperTemp.getInstance().setString("serialNotify", sb.toString());
    }

    /**
     * Reports the toggle as a click event on the reading page, with ext type "open" or "close".
     */
    public static void logUpdateNotify(String bookId, String bookName, boolean on) {
        EventMapData eventData = new EventMapData();
        eventData.page_type = "reading";
        eventData.page_name = bookName;
        eventData.page_key = bookId;
        eventData.cli_res_type = "update_notice";
        ArrayMap<String, String> extMap = new ArrayMap();
        extMap.put("type", on ? "open" : "close");
        eventData.ext = extMap;
        Util.clickEvent(eventData);
    }

    /**
     * Offline it does nothing. hasGift becomes true only for a code-0 reply whose body.giftBox has
     * lineSwitch 1; any other reply or a parse error leaves it as it was.
     */
    public void fetchChapGift() {
        if (Device.getNetworkType() == -1) return;
        String url = URL.URL_CHAP_GIFT + "&bookId=" + bookId;
        PluginRely.IPluginHttpListener callback = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int event, Object response, Object... params) {
                String respStr = String.valueOf(response);
                switch (event) {
                    case 0:
                        break;
                    case 5:
                        if (respStr != null) {
                            try {
                                JSONObject obj = new JSONObject(respStr);
                                int code = obj.optInt("code");
                                if (code == 0) {
                                    JSONObject body = obj.optJSONObject("body");
                                    if (body != null) {
                                        JSONObject giftBox = body.optJSONObject("giftBox");
                                        if (giftBox != null) {
                                            giftBox.optInt("giftSwitch");
                                            int lineSwitch = giftBox.optInt("lineSwitch");
                                            if (lineSwitch == 1) {
                                                hasGift = true;
                                                return;
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                LOG.e(e);
                            }
                        }
                        break;
                }
            }
        };
        PluginRely.getUrlString(false, PluginRely.appendURLParam(url), callback, null);
    }

    public boolean hasGiftBox() {
        return hasGift;
    }

    /**
     * Offline it returns without calling the listener, and event 0 is ignored too. A parsed reply
     * calls one listener method: code 0 onSuccess, 50000 onAlreadyOrdered, anything else onError
     * plus the server msg as a toast. A parse failure calls onError. orderUrl is sent as given,
     * without appendURLParam.
     */
    public void orderChapter(String orderUrl, final OrderListener listener) {
        if (Device.getNetworkType() == -1) return;
        PluginRely.IPluginHttpListener callback = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int event, Object response, Object... params) {
                String respStr = String.valueOf(response);
                LOG.D("cartoon_order", "response=\n " + respStr);
                switch (event) {
                    case 0:
                        break;
                    case 5:
                        try {
                            JSONObject obj = new JSONObject(respStr);
                            int error = obj.optInt("code");
                            String msg = obj.optString("msg");
                            if (error == 0) {
                                if (listener != null) {
                                    listener.onSuccess();
                                }
                            } else if (error == 50000) {
                                if (listener != null) {
                                    listener.onAlreadyOrdered();
                                }
                            } else {
                                if (listener != null) {
                                    listener.onError();
                                }
                                PluginRely.showToast(msg);
                            }
                        } catch (Exception e) {
                            LOG.e(e);
                            if (listener != null) {
                                listener.onError();
                            }
                        }
                        break;
                }
            }
        };
        LOG.D("cartoon_order", "orderUrl= " + orderUrl);
        PluginRely.getUrlString(false, orderUrl, callback, null);
    }

    // Access-ordered cache of opened cart cores, trimmed to the most recently used entries.
    public static class CartCache {
        /**
         * Access order (third argument true) makes get and put move an entry to the end, so the
         * iterator's first entry is the least recently used one.
         */
        private static Map<String, cartcore> cartMap = new LinkedHashMap(0, 1.0f, true);

        public static final String buildCachePath(String bookId, int paintIndex, boolean isV2) {
            return CartoonUtils.makeCoreKey(bookId, paintIndex, isV2);
        }

        /**
         * An empty path returns null; a successful get counts as an access and moves the entry to
         * the most recent end.
         */
        public static final cartcore getCart(String path) {
            if (TextUtils.isEmpty(path)) return null;
            synchronized (cartMap) {
                return cartMap.get(path);
            }
        }

        /**
         * Null cores are not stored. With cores A and B cached and A read last, putting C evicts
         * B.
         */
        public static final void putCart(String path, cartcore core) {
            synchronized (cartMap) {
                if (core != null) {
                    cartMap.put(path, core);
                    trimCache(cartMap, CACHE_LIMIT);
                }
            }
        }

        /**
         * Closes each cached core before clearing the map.
         */
        public static void closeAll() {
            synchronized (cartMap) {
                int count = cartMap.size();
                int i = 0;
                while (i < count) {
                    cartcore core = new ArrayList<cartcore>(cartMap.values()).get(i);
                    if (core != null) {
                        core.closeCart();
                    }
                    ++i;
                }
                cartMap.clear();
            }
        }

        /**
         * Removes entries from the front, the least recently used end, until at most limit remain.
         */
        private static void trimCache(Map<String, cartcore> map, int limit) {
            if (map == null || limit < 0) return;
            synchronized (cartMap) {
                while (map.size() > limit) {
                    Map.Entry<String, cartcore> entry = map.entrySet().iterator().next();
                    if (entry == null) {
                        return;
                    }
                    map.remove(entry.getKey());
                }
            }
        }
    }

    /**
     * Result callbacks for orderChapter; each parsed reply triggers exactly one of them.
     */
    public interface OrderListener {
        void onSuccess();

        void onError();

        void onAlreadyOrdered();
    }
}
