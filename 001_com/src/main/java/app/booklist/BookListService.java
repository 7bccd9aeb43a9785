/*
 * Wraps the book-list server requests and a saved search history behind one lazily created
 * singleton. Each request method builds its URL, and any POST parameters, through BookListApi,
 * then sends it either as an HttpChannel POST or through HttpCacheManager. It parses the reply
 * with a fresh BookListApi and reports to the caller's callback, using code 0 with netErrorMessage
 * for transport failures. The search history is read from a file in the internal cache directory
 * when the singleton is built and kept newest-first in memory. It is rewritten in full as a JSON
 * array after each change, and matchSearchHistory ranks its entries by where a key occurs.
 */
package app.booklist;

import android.text.TextUtils;

import app.browser.FileUtils;
import booklist.model.BookListInfo;
import booklist.model.BookListItem;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.OnHttpEventListener;
import com.torbedor.net.httpCache.HttpCacheManager;
import com.torbedor.net.httpCache.HttpCacheResponseType;
import com.torbedor.net.httpCache.UIHttpCacheEventListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;

public class BookListService {

    /**
     * Set once by getInstance and shared by every caller, so the search history below is shared
     * too.
     */
    private static BookListService instance;

    /**
     * Caps the history both when the file is read and after each addition.
     */
    private static final int MAX_HISTORY_SIZE = 30;
    /**
     * Filled from the history file by a field initializer, so the file is read once, while the
     * singleton is constructed.
     */
    private LinkedList<String> searchHistory = loadSearchHistory();
    /**
     * Guards the history file so that two writes never overlap on it.
     */
    private Object historyLock = new Object();

    private BookListService() {

    }

    /**
     * A non-null instance is returned without locking; the second null check inside the class lock
     * stops two threads that both saw null from each building an instance.
     */
    public static BookListService getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (BookListService.class) {
            if (instance == null) {
                instance = new BookListService();
            }
        }

        return instance;
    }

    public interface CreateBookListCallback {
        void onCreateSuccess(ValueResult<Integer> result);

        void onCreateError(int code, String msg);
    }

    // 新建书单
    public void createBookList(int type, String name, String description, String[] tags, final CreateBookListCallback callback) {
        // An empty name or a missing callback returns with no request and no callback call.
        if (TextUtils.isEmpty(name) || callback == null) {
            return;
        }
        String url = BookListApi.buildAddBookListUrl();
        Map<String, String> param = BookListApi.buildCreateBookListParams(type, name, description, tags);

        // Event 0 is reported as a network error; event 5 is treated as carrying the response
        // text; any other event is ignored and the callback is not called.
        new HttpChannel(new OnHttpEventListener() {

            @Override
            public void onHttpEvent(int msg, Object obj) {
                switch (msg) {
                    case 0:
                        callback.onCreateError(0, netErrorMessage);
                        break;
                    case 5:
                        if (obj == null) {
                            callback.onCreateError(0, netErrorMessage);
                            return;
                        }
                        ValueResult<Integer> result = new BookListApi().parseAddResult((String) obj);
                        if (result.code != 0) {
                            // For server code 31203 the server message is replaced by a localized
                            // string before it reaches the caller.
                            if (result.code == 31203) {
                                result.message = APP.getResources().getString(R.string.book_list__create_book_list__error);
                            }
                            callback.onCreateError(result.code, result.message);
                        } else {
                            callback.onCreateSuccess(result);
                        }
                        break;
                }
            }
        }).post(url, param);
    }

    public interface FetchInfoCallback {
        void onSuccess(String key, int page, PagedResult<BookListInfo[]> result);

        void onError(String key, int page);
    }

    // 获取书单信息
    public void fetchBookListInfos(final String key, final int type, final int pn, final int size, final FetchInfoCallback callback) {

        // Returns without calling back, so the caller gets no error for an empty key or a null
        // callback.
        if (TextUtils.isEmpty(key) || callback == null) {
            return;
        }

        String url = BookListApi.buildSearchBookUrl(key, pn, size, type);
        // The URL gets the shared parameters added by URL.appendURLParam, and the reply is
        // delivered on the listener as strings.
        HttpCacheManager.getInstance().submit(URL.appendURLParam(url), PATH.getCacheDir(), false, true, HttpCacheResponseType.Strings, new UIHttpCacheEventListener() {
            @Override
            public void onUIHttpEvent(String url, String keys, HttpCacheResponseType responseType, Object response, From from) {
                // Any response that is not of the string type is reported as an error for this key
                // and page.
                if (responseType != HttpCacheResponseType.Strings) {
                    callback.onError(key, pn);
                    return;
                }
                PagedResult<BookListInfo[]>  result = new BookListApi().parseBookSearchResult(response);
                // A missing result, a non-zero code or a null data field all count as failure; key
                // and pn are echoed back so the caller can match the answer to its request.
                if (result == null || result.code != 0 || null == result.data) {
                    callback.onError(key, pn);
                    return;
                }
                callback.onSuccess(key, pn, result);
            }
        });
    }

    public interface InfoDetailCallback {
        void onSuccess(String key, int page, PagedResult<com.torbedor.iReader.online.ui.booklist.BookListItem[]> result);

        void onError(String key, int page);
    }

    // 获取书单详情
    public void fetchBookListDetails(final String key, int type, final int pn, final int size, final InfoDetailCallback callback) {
        if (TextUtils.isEmpty(key) || callback == null) {
            return;
        }
        String url = BookListApi.buildSearchBookListUrl(key, pn, size, type);
        HttpCacheManager.getInstance().submit(URL.appendURLParam(url), PATH.getCacheDir(), false, true, HttpCacheResponseType.Strings, new UIHttpCacheEventListener() {
            @Override
            public void onUIHttpEvent(String url, String keys, HttpCacheResponseType responseType, Object response, From from) {
                if (responseType != HttpCacheResponseType.Strings) {
                    callback.onError(key, pn);
                    return;
                }
                // Same flow as fetchBookListInfos, but with the list-detail URL and parser,
                // yielding UI list items instead of BookListInfo.
                PagedResult<com.torbedor.iReader.online.ui.booklist.BookListItem[]> result = new BookListApi().parseBookListSearchResult(response);
                if (result == null || result.code != 0 || null == result.data) {
                    callback.onError(key, pn);
                    return;
                }

                callback.onSuccess(key, pn, result);
            }
        });
    }

    // 添加指定图书到书单
    public interface AddBookCallback {
        void onAddBookSuccess();

        void onAddBookError(int code, String msg);
    }

    public void addBooks(int bookList, String[] bookIds, final AddBookCallback callback) {

        // Nothing is sent for a null or empty id array, and the callback is not called.
        if (bookIds == null || bookIds.length == 0) {
            return;
        }
        String url = BookListApi.buildAddBooksUrl();
        Map<String, String> param = BookListApi.buildAddBooksParams(bookList, bookIds);

        new HttpChannel(new OnHttpEventListener() {

            @Override
            public void onHttpEvent(int msg, Object obj) {
                switch (msg) {
                    case 0:
                        callback.onAddBookError(0, netErrorMessage);
                        break;
                    case 5:
                        if (obj == null) {
                            callback.onAddBookError(0, netErrorMessage);
                            return;
                        }
                        // The add-books reply is parsed with the same parser as book-list
                        // creation; only its code and message are used here.
                        ValueResult<Integer> result = new BookListApi().parseAddResult((String) obj);
                        if (result.code != 0) {
                            callback.onAddBookError(result.code, result.message);
                        } else {
                            callback.onAddBookSuccess();
                        }
                        break;
                }
            }
        }).post(url, param);
    }

    // 搜索书单
    public interface SearchCallback {
        void onSuccess(String key, BookListItem[] results);

        void onError(int code, String msg);
    }

    public void searchBookLists(final String key, final SearchCallback callback) {
        if (TextUtils.isEmpty(key) || callback == null) {
            return;
        }
        String url = BookListApi.buildSuggestionUrl(key);
        HttpCacheManager.getInstance().submit(URL.appendURLParam(url), PATH.getCacheDir(), false, true, HttpCacheResponseType.Strings, new UIHttpCacheEventListener() {
            @Override
            public void onUIHttpEvent(String url, String keys, HttpCacheResponseType responseType, Object response, From from) {
                if (responseType != HttpCacheResponseType.Strings) {
                    callback.onError(0, netErrorMessage);
                    return;
                }

                // Unlike the paged fetches, only the result code is checked here; result.value is
                // passed on as it is.
                ValueResult<BookListItem[]> result = new BookListApi().parseSuggestionResult(response);
                if (result.code != 0) {
                    callback.onError(result.code, result.message);
                    return;
                }

                callback.onSuccess(key, result.value);
            }
        });
    }


    public interface FetchMyBookListCallback {
        void onFetchMyBookListSuccess(PagedResult<com.torbedor.iReader.online.ui.booklist.BookListItem[]> result);

        void onFetchMyBookListError(int code, String msg);
    }

    // 获取我的书单
    public void fetchMyBookList(int type, int pn, int size, final String bookId, final FetchMyBookListCallback callback) {

        // When bookId is given, it is appended to the URL as a book_id query parameter and is also
        // handed to the parser below.
        String url = BookListApi.buildMyListUrl(type);
        if (!TextUtils.isEmpty(bookId)) {
            url += "&book_id=" + bookId;
        }
        // Page number and size travel in the POST body, not in the URL.
        Map<String, String> param = BookListApi.buildPagedParams(pn, size);
        new HttpChannel(new OnHttpEventListener() {

            @Override
            public void onHttpEvent(int msg, Object obj) {
                switch (msg) {
                    case 0:
                        callback.onFetchMyBookListError(0, netErrorMessage);
                        break;
                    case 5:
                        if (obj == null) {
                            callback.onFetchMyBookListError(0, netErrorMessage);
                            return;
                        }
                        PagedResult<com.torbedor.iReader.online.ui.booklist.BookListItem[]> result = new BookListApi().parseBookListResult((String) obj, bookId);
                        if (result.code != 0) {
                            callback.onFetchMyBookListError(result.code, result.message);
                        } else {
                            callback.onFetchMyBookListSuccess(result);
                        }
                        break;
                }
            }
        }).post(url, param);
    }

    /**
     * Resolved once from app resources when the singleton is built, and shared by every failure
     * reported with code 0.
     */
    private final String netErrorMessage = APP.getAppContext().getResources().getString(R.string.tip_net_error);

    /**
     * Returns the live list, so changes made through it are not written to the file until one of
     * the methods below saves.
     */
    public LinkedList<String> getSearchHistory() {
        return searchHistory;
    }

    /**
     * idx must lie in 0 to size minus 1, or LinkedList throws IndexOutOfBoundsException before
     * anything is saved.
     */
    public void removeSearchHistory(int idx) {
        searchHistory.remove(idx);
        saveSearchHistory(searchHistory);
    }

    public void clearSearchHistory() {
        searchHistory.clear();
        saveSearchHistory(searchHistory);
    }

    /**
     * Empty or null text is ignored, so the history never gains an empty entry from here.
     */
    public void addSearchHistory(String history) {
        if (TextUtils.isEmpty(history)) {
            return;
        }
        int size = searchHistory.size();
        // Walks backwards so that removing index i does not shift the entries still to be visited;
        // nulls and earlier copies of the same text are dropped.
        for (int i = size - 1; i >= 0; i--) {
            String item = searchHistory.get(i);
            if (item == null || item.equals(history)) {
                searchHistory.remove(i);
            }
        }
        // The newest entry goes first; if the list then holds 31 items, the oldest, at the tail,
        // is dropped to get back to 30.
        searchHistory.addFirst(history);
        if (searchHistory.size() > MAX_HISTORY_SIZE) {
            searchHistory.removeLast();
        }
        saveSearchHistory(searchHistory);
    }

    /**
     * Serializes the whole list, so the file always mirrors the full in-memory history rather than
     * a delta.
     */
    private void saveSearchHistory(LinkedList<String> list) {
        JSONArray json = new JSONArray();
        for (String k : list) {
            json.put(k);
        }
        writeHistoryFile(json.toString());
    }

    /**
     * Opens the file with a plain FileOutputStream, so it is truncated and replaced by the new
     * JSON text on each call.
     */
    private void writeHistoryFile(final String data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String strNative = PATH.getCacheDirInternal() + "booklist_search_history";
                File file = new File(strNative);
                synchronized (historyLock) {
                    FileOutputStream fos = null;
                    try {
                        // An I/O error is only logged, so the file may then lag behind the
                        // in-memory list.
                        if (!file.exists()) {
                            file.createNewFile();
                        }
                        fos = new FileOutputStream(file);
                        fos.write(data.getBytes());
                    } catch (Exception e) {
                        LOG.e(e);
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                LOG.e(e);
                            }
                        }
                    }
                }
            }
        }).run();
    }

    /**
     * Reads the file fully into memory, decodes it as UTF-8 and expects a JSON array of strings; a
     * missing file yields an empty list.
     */
    private LinkedList<String> loadSearchHistory() {
        LinkedList<String> history = new LinkedList<String>();
        final String strNative = PATH.getCacheDirInternal() + "booklist_search_history";
        ByteArrayOutputStream bos = null;
        BufferedInputStream bis = null;
        String content = null;
        try {
            if (FileUtils.isExistingFile(strNative)) {
                File f = new File(strNative);
                bis = new BufferedInputStream(new FileInputStream(f));
                bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // read returns -1 at end of stream, which ends the loop; each chunk of up to 4096
                // bytes is copied as read.
                for (int len = 0; (len = bis.read(buffer, 0, buffer.length)) > -1; ) {
                    bos.write(buffer, 0, len);
                }
                content = new String(bos.toByteArray(), "UTF-8");
                bos.close();
                JSONArray json = new JSONArray(content);
                // Entries past index 29 in the file are ignored, keeping the loaded list within
                // MAX_HISTORY_SIZE.
                for (int i = 0; i < json.length() && i < MAX_HISTORY_SIZE; i++) {
                    String item = json.getString(i);
                    history.add(item);
                }
            }
        } catch (Exception e) {
            // 读取失败时返回已读到的记录
        } finally {
            Util.close(bis);
            Util.close(bos);
        }
        return history;
    }

    /**
     * Returns every history entry containing key, ordered by the index where key first occurs;
     * entries with equal positions keep history order, newest first.
     */
    public String[] matchSearchHistory(String key) {
        LinkedList<String> items = new LinkedList<String>();
        LinkedList<Integer> pos = new LinkedList<Integer>();
        for (String item : searchHistory) {
            int idx = item.indexOf(key);
            if (idx != -1) {
                // Counts the stored positions that are not greater than idx, placing the entry
                // after any ties. For example, key "ab" over ["xab", "ab", "cab"] gives positions
                // 1, 0 and 1, so the result is ["ab", "xab", "cab"].
                int insertPos = 0;
                for (int p : pos) {
                    if (p > idx) {
                        break;
                    } else {
                        insertPos++;
                    }
                }
                // pos and items are inserted at the same index so that each position stays aligned
                // with its entry.
                pos.add(insertPos, idx);
                items.add(insertPos, item);
            }
        }
        return items.toArray(new String[0]);
    }
}
