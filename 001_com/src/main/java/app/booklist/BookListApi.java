/*
 * Builds request URLs and signed parameter maps for the booklist and search endpoints, and parses
 * their JSON replies into PagedResult or ValueResult objects. The static map builders put the
 * account's user name and the request fields into an ArrayMap, then call
 * BaseAccountLogin.signParams as their last step. Each public parser reads code and msg first and
 * returns early on any code other than CODE_SUCCESS, so data fields keep their defaults. In these
 * parsers a JSON error is logged and the partly filled result is returned. Only the booklist
 * parser turns such an error into CODE_FAILURE.
 */
package app.booklist;

import android.net.Uri;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.ui.booklist.BookListItem;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.LOG;

import booklist.model.BookListDetail;
import booklist.model.BookListInfo;
import booklist.model.ScoredBook;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookListApi {

    /**
     * Every parser skips the body when code differs from 0. CODE_FAILURE is set only by
     * parseBookListResult, when the reply cannot be read as JSON.
     */
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_FAILURE = 1;

    /**
     * Every parser reads code with getInt and msg with getString. A reply missing either one
     * throws, and the parser's catch handles it.
     */
    private static final String KEY_CODE = "code";
    private static final String KEY_MSG = "msg";
    private static final String KEY_BODY = "body";
    private static final String KEY_BOOK = "book";
    private static final String KEY_BOOK_LIST = "bkList";
    private static final String KEY_ORDER = "order";
    private static final String KEY_PAGE = "page";
    // api keys
    private static final String KEY_CURRENT_PAGE = "currentPage";
    private static final String KEY_TOTAL_PAGE = "totalPage";
    private static final String KEY_TOTAL_RECORD = "totalRecord";
    private static final String KEY_PAGE_SIZE = "pageSize";
    /**
     * datas is the entry array inside a search section. In book search, each entry carries
     * data_type and data_info, which parseBooks reads.
     */
    private static final String KEY_DATAS = "datas";
    private static final String KEY_DATA_INFO = "data_info";
    private static final String KEY_DATA_TYPE = "data_type";



    /**
     * The add URLs are passed through URL.appendURLParamNoSign when they are built. The parameter
     * maps sent with them are signed separately.
     */
    public static final String BOOKLIST_BASE_URL = URL.URL_UC_BASE + "/cmnt/booklist/client";
    public static final String ADD_BOOKLIST_URL = BOOKLIST_BASE_URL + "/client_add_booklist";
    public static final String ADD_BOOKS_URL = BOOKLIST_BASE_URL + "/client_add_books_v1";

    /**
     * One endpoint serves suggestions and both kinds of search; the Act query parameter selects
     * the operation.
     */
    public static final String SEARCH_URL = URL.URL_BASE_PHP + "/zybook3/u/p/api.php";

    public BookListApi() {
        // 永不执行，仅保留对 Predicate 的类引用
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Uri.encode percent-encodes the keyword, so spaces and non-ASCII text stay inside the word
     * parameter; for example, "a b" becomes word=a%20b.
     */
    public static String buildSuggestionUrl(String keyword) {
        return SEARCH_URL + "?Act=getSuggestionWithType&word=" + Uri.encode(keyword);
    }

    /**
     * Requests one page of book results with type=book. Unlike buildSearchBookListUrl, it also
     * adds filterAuthor=1. The page numbers are appended as given, with no range check.
     */
    public static String buildSearchBookUrl(String keyword,
                                            int currentPage,
                                            int pageSize,
                                            int suggestType) {
        return SEARCH_URL
                + "?Act=searchMultiple&keyWord=" + Uri.encode(keyword)
                + "&type=book&pageSize=" + pageSize
                + "&currentPage=" + currentPage
                + "&filterAuthor=1&suggestType=" + suggestType;
    }

    /**
     * Same query with type=bkList and without filterAuthor. parseBookListSearchResult reads the
     * matching bkList section of the reply body.
     */
    public static String buildSearchBookListUrl(String keyword,
                                                int currentPage,
                                                int pageSize,
                                                int suggestType) {
        return SEARCH_URL
                + "?Act=searchMultiple&keyWord=" + Uri.encode(keyword)
                + "&type=bkList&pageSize=" + pageSize
                + "&currentPage=" + currentPage
                + "&suggestType=" + suggestType;
    }

    
    /**
     * 向书单添加书籍
     * 
     */
    public static String buildAddBooksUrl() {
        // The URL goes through appendURLParamNoSign; the signature belongs to the map built by
        // buildAddBooksParams.
        return URL.appendURLParamNoSign(ADD_BOOKS_URL);
    }
    
    /**
     * Each id becomes an object with that id and an empty desc, and the array is sent as one JSON
     * string. For example, ids "7" and "9" give two such objects, and an empty array sends []. A
     * null bookIds array throws NullPointerException.
     */
    public static Map<String, String> buildAddBooksParams(int bookListId, String[] bookIds) {
        Map<String, String> params = new ArrayMap<>();
        params.put("user_name", Account.getInstance().getUserName());
        params.put("booklist_id", bookListId + "");
        
        JSONArray array = new JSONArray();
        for (String id : bookIds) {
            JSONObject object = new JSONObject();
            try {                
                object.put("id", id);
                object.put("desc", "");
            } catch (JSONException e) {
                LOG.E("log", e.getMessage());
            }
            array.put(object);
        }
        params.put("books", array.toString() + "");
        // Every entry is in the map before signing, and nothing is added after it.
        BaseAccountLogin.signParams(params);
        return params;
    }
    
    /**
     * 获得书单列表
     * 
     * @param type 书单类型：1=个人收藏，2=自己创建，3=自己上架
     */
    public static String buildMyListUrl(int type) {
        // Any type other than 1, 2 or 3 leaves url as the empty string, and that empty string is
        // what gets passed to appendURLParamNoSign.
        String url = "";
        if (type == 1) {
            url = BOOKLIST_BASE_URL + "/client_get_favorite_v1";
        } else if (type == 2) {
            url = BOOKLIST_BASE_URL + "/client_my_list_v1";
        } else if (type == 3) {
            url = BOOKLIST_BASE_URL + "/client_my_showbk_list_v1";
        }
        return URL.appendURLParamNoSign(url);
    }
    
    /**
     * Numbers are sent as decimal strings, so 20 becomes "20". Nothing checks that start or size
     * is non-negative.
     */
    public static Map<String, String> buildPagedParams(int start, int size) {
        Map<String, String> params = new ArrayMap<>();
        params.put("user_name", Account.getInstance().getUserName());
        params.put("start", start + "");
        params.put("size", size + "");
        BaseAccountLogin.signParams(params);
        return params;
    }
    
    /**
     * 创建用户书单
     * 
     */
    public static String buildAddBookListUrl() {
        return URL.appendURLParamNoSign(ADD_BOOKLIST_URL);
    }
    
    /**
     * 创建书单的参数
     * 
     * @param type         书单类型
     * @param name         书单名
     * @param description  描述
     * @param books        添加的书籍Id
     */
    public static Map<String, String> buildCreateBookListParams(int type, String name, String description, String[] books) {
        // need_filter is always sent as the string "True". name and description are stored as
        // given, so a null value goes into the map as null. books uses the same id/desc JSON array
        // as buildAddBooksParams.
        Map<String, String> params = new ArrayMap<>();
        params.put("user_name", Account.getInstance().getUserName());
        params.put("type", type +"");
        params.put("name", name);
        params.put("description", description);
        params.put("need_filter", "True");
        
        JSONArray array = new JSONArray();
        for (String id : books) {
            JSONObject object = new JSONObject();
            try {
                object.put("id", id);
                object.put("desc", "");
            } catch (JSONException e) {
                LOG.E("log", e.getMessage());
            }
            array.put(object);
        }
        params.put("books", array.toString());
        BaseAccountLogin.signParams(params);
        return params;
    }
    
    /**
     * 解析返回的 id 与次数
     * 
     */
    public ValueResult<Integer> parseAddResult(String jsonString) {
        // Null input still returns a result, with code -1 and an empty message inherited from
        // BaseResult.
        ValueResult<Integer> result = new ValueResult<>();
        if (jsonString == null) return result;
        
        JSONObject json;
        try {
            json = new JSONObject(jsonString);
            result.code = json.getInt(KEY_CODE);
            result.message = json.getString(KEY_MSG);
            
            // On a non-zero code, value stays null and times stays 0.
            if (result.code != CODE_SUCCESS) return result;
            
            JSONObject body = json.getJSONObject(KEY_BODY);
            // id and times are both required. If times is missing, value is already set but times
            // stays 0, and the exception is only logged.
            result.value = body.getInt("id");
            result.times = body.getInt("times");
        } catch (JSONException e) {
            LOG.E("log", e.getMessage());
        }
        return result;
    }
    
    /**
     * 书单列表解析
     * 
     */
    public PagedResult<BookListItem[]> parseBookListResult(String jsonString, String bookAdded) {
        
        // Unlike parseAddResult, null input gives null here, so callers must check for it.
        if (jsonString == null) return null;
        
        PagedResult<BookListItem[]> result = new PagedResult<>();
        try {
            JSONObject json = new JSONObject(jsonString);
            
            result.code = json.getInt(KEY_CODE);
            result.message = json.getString(KEY_MSG);
            
            if (result.code != CODE_SUCCESS) return result;
            
            // body is optional. Without it the result is a success with totalRecord 0 and data
            // null.
            JSONObject body = json.optJSONObject(KEY_BODY);
            if (body != null) {
                // A missing total throws before the lists are parsed, so the catch below returns
                // CODE_FAILURE with data still null.
                result.totalRecord = body.getInt("total");
                result.data = parseBookLists(body, bookAdded);
            }
            
        } catch (JSONException e) {
            // The search parsers keep whatever code they have already read; this one overwrites
            // it, even after a successful code was parsed.
            result.code = CODE_FAILURE;
            LOG.E("log", e.getMessage());
        }
        return result;
    }
    
    /**
     * Every field is read with opt*, so a missing key gives an empty string, 0 or false instead of
     * an error.
     */
    private BookListItem[] parseBookLists(JSONObject json, String bookAdded) {
        List<BookListItem> list = new LinkedList<>();
        
        JSONArray array = json.optJSONArray("book_lists");
        
        // A missing book_lists array gives an empty result array, not null.
        for (int i =0; array != null && i < array.length(); i++) {
            JSONObject store = array.optJSONObject(i);
            BookListItem item = new BookListItem();
            item.count = store.optInt("count");
            item.updateTime = store.optString("update_time");
            item.description = store.optString("description");
            item.createBy = store.optString("create_by");
            item.favNum = store.optInt("fav_num");
            item.name = store.optString("name");
            item.id = store.optString("id");
            item.likeCount = store.optInt("like");
            item.commentNum = store.optInt("comment_num");
            item.cover = store.optString("cover");
            item.type = store.optString("type");
            item.createTime = store.optString("create_time");
            item.isContain = store.optBoolean("is_contain", false);
            
            // setBooklistAdded is called once for each list whose is_contain is true, so two such
            // lists cause two calls with the same bookAdded.
            if (item.isContain) {
                PluginUtil.setBooklistAdded(bookAdded);
            }
            list.add(item);
        }
        
        return list.toArray(new BookListItem[0]);
    }
    
    /**
     * 查询结果
     */
    public PagedResult<BookListInfo[]> parseBookSearchResult(Object result) {
        // Null or non-String input returns null instead of a result object.
        if (result == null || !(result instanceof String)) return null;
        
        PagedResult<BookListInfo[]> it = new PagedResult<>();
        try {
            JSONObject json = new JSONObject((String)result);
            
            it.code = json.getInt(KEY_CODE);
            it.message = json.getString(KEY_MSG);
            
            if (it.code != CODE_SUCCESS) return it;
            
            // body is required, but its book section is optional. Without that section the paging
            // fields stay 0 and data stays null.
            JSONObject body = json.getJSONObject(KEY_BODY);
            JSONObject bookPage = body.optJSONObject(KEY_BOOK);
            if (bookPage != null) {
                JSONObject pages = bookPage.optJSONObject(KEY_PAGE);
                if (pages != null) {
                    // optInt turns a missing paging value into 0.
                    it.currentPage = pages.optInt(KEY_CURRENT_PAGE);
                    it.totalPage = pages.optInt(KEY_TOTAL_PAGE);
                    it.totalRecord = pages.optInt(KEY_TOTAL_RECORD);
                    it.pageSize = pages.optInt(KEY_PAGE_SIZE);
                }
                it.data = parseBooks(bookPage);
            }
            
        } catch (JSONException e) {
            // The result keeps whatever was read before the error; if code itself could not be
            // read, it stays -1.
            LOG.E("log", e.getMessage());
        }
        return it;
    }
    
    /**
     * Same steps as parseBookSearchResult, but it reads the bkList section and builds BookListItem
     * entries.
     */
    public PagedResult<BookListItem[]> parseBookListSearchResult(Object result) {
        if (result == null || !(result instanceof String)) return null;
        
        PagedResult<BookListItem[]> it = new PagedResult<>();
        try {
            JSONObject json = new JSONObject((String)result);
            
            it.code = json.getInt(KEY_CODE);
            it.message = json.getString(KEY_MSG);
            
            if (it.code != CODE_SUCCESS) return it;
            
            JSONObject body = json.getJSONObject(KEY_BODY);
            JSONObject bookPage = body.optJSONObject(KEY_BOOK_LIST);
            if (bookPage != null) {
                JSONObject pages = bookPage.optJSONObject(KEY_PAGE);
                if (pages != null) {
                    it.currentPage = pages.optInt(KEY_CURRENT_PAGE);
                    it.totalPage = pages.optInt(KEY_TOTAL_PAGE);
                    it.totalRecord = pages.optInt(KEY_TOTAL_RECORD);
                    it.pageSize = pages.optInt(KEY_PAGE_SIZE);
                }
                it.data = parseBookListItems(bookPage);
            }
            
        } catch (JSONException e) {
            LOG.E("log", e.getMessage());
        }
        return it;
    }
    
    /**
     * data_type decides the parser: 0 goes to parseBookItem, 2 goes to parseScoredBook, and any
     * other type is dropped.
     */
    private BookListInfo[] parseBooks(JSONObject json) {
        List<BookListInfo> list = new LinkedList<>();
        
        // Any JSON error silently ends the loop, and the entries parsed before it are still
        // returned. For example, if the third entry lacks bookAuthor, two books come back.
        try {
            JSONArray array = json.getJSONArray(KEY_DATAS);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);

                BookListInfo bookInfo = null;
                int type = item.getInt(KEY_DATA_TYPE);
                JSONObject info = item.getJSONObject(KEY_DATA_INFO);
                
                switch (type) {
                    case 0:
                        bookInfo = parseBookItem(info);
                        break;
                    case 2:
                        bookInfo = parseScoredBook(info);
                        break;
                    default:
                        break;
                }
                if (bookInfo != null) {
                    list.add(bookInfo);
                }
            }
        } catch (JSONException e) {
        }
        
        return list.toArray(new BookListInfo[0]);
    }

    /**
     * Items are built from opt* reads like in parseBookLists, adding user fields and joined tags;
     * is_contain is not read here.
     */
    private BookListItem[] parseBookListItems(JSONObject json) {
        List<BookListItem> list = new LinkedList<>();

        // A missing datas array or a non-object entry stops parsing; the items collected so far
        // are kept.
        try {
            JSONArray array = json.getJSONArray(KEY_DATAS);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                BookListItem bookListItem = new BookListItem();
                bookListItem.description = item.optString("description");
                bookListItem.commentNum = item.optInt("comment_num");
                bookListItem.createTime = item.optString("create_time");
                bookListItem.userNick = item.optString("user_nick");
                bookListItem.userName = item.optString("user_name");
                bookListItem.id = item.optString("id");
                bookListItem.name = item.optString("name");
                bookListItem.count = item.optInt("count");
                bookListItem.likeCount = item.optInt("like");
                bookListItem.cover = item.optString("cover");
                bookListItem.userLevel = item.optInt("user_level");
                bookListItem.type = item.optString("type");
                bookListItem.favNum = item.optInt("fav_num");

                // Each tag is appended to whatever tagText already holds, followed by "、"; the
                // one-character trailing separator is then cut, so ["a","b"] adds "a、b". An empty
                // or absent array leaves tags unchanged.
                JSONArray tagsArray = item.optJSONArray("tags");
                if (tagsArray != null) {
                    for (int j = 0; j < tagsArray.length(); j++) {
                        bookListItem.tagText = bookListItem.tagText + tagsArray.optString(j) + "、";
                    }
                    if (tagsArray.length() > 0) {
                        bookListItem.tagText = bookListItem.tagText.substring(0, bookListItem.tagText.length() - 1);
                    }
                }

                list.add(bookListItem);
            }
        } catch (JSONException e) {
        }

        return list.toArray(new BookListItem[0]);
    }
    
    /**
     * bookAuthor, bookId, picUrl, bookDescription and displayBookName are required, and a missing
     * one throws, which ends parseBooks. fileName and tag are optional.
     */
    private BookListDetail parseBookItem(JSONObject info) throws JSONException {
        BookListDetail bookItem = new BookListDetail();
        bookItem.author = info.getString("bookAuthor");
        bookItem.id = info.getInt("bookId");
        bookItem.cover = info.getString("picUrl");
        bookItem.description = info.getString("bookDescription");
        bookItem.fileName = info.optString("fileName");
        bookItem.title = info.getString("displayBookName");
        String tags = info.optString("tag");
        // tag is split on commas, so "a,b" gives {"a","b"}. A missing or empty tag leaves tags at
        // its default.
        if (!TextUtils.isEmpty(tags)) {
            bookItem.tags = tags.split(",");
        }
        return bookItem;
    }
    
    /**
     * Every field uses get*, so a scored entry missing any one of them, such as isbn, throws and
     * stops parseBooks. score is kept as a string.
     */
    private ScoredBook parseScoredBook(JSONObject info) throws JSONException {
        ScoredBook scoredBook = new ScoredBook();
        scoredBook.author = info.getString("author");
        scoredBook.id = info.getInt("book_id");
        scoredBook.cover = info.getString("picUrl");
        scoredBook.description = info.getString("description");
        scoredBook.isbn = info.getString("isbn");
        scoredBook.publisher = info.getString("publisher");
        scoredBook.score = info.getString("score");
        scoredBook.title = info.getString("bookName");
        return scoredBook;
    }
    
    /**
     * 查询建议解析
     */
    public ValueResult<booklist.model.BookListItem[]> parseSuggestionResult(Object result) {
        // Non-String input, including null, returns an empty result with code -1 rather than null.
        ValueResult<booklist.model.BookListItem[]> it = new ValueResult<>();
        if (!(result instanceof String)) return it;
        
        try {
            JSONObject json = new JSONObject((String)result);
            
            it.code = json.getInt(KEY_CODE);
            it.message = json.getString(KEY_MSG);
            
            if (it.code != CODE_SUCCESS) return it;

            // body and its suggestion array are required. If either is missing, value stays null
            // while code and message keep what was read.
            JSONObject body = json.getJSONObject(KEY_BODY);
            it.value = parseSuggestions(body);
        } catch (JSONException e) {
            LOG.E("log", e.getMessage());
        }
        return it;
    }
    
    private booklist.model.BookListItem[] parseSuggestions(JSONObject body) throws JSONException {
        JSONArray suggestions = body.getJSONArray("suggestion");

        int total = suggestions.length();

        List<booklist.model.BookListItem> list = new LinkedList<>();
        for (int i = 0; i < total; i++) {
            JSONObject suggestion = suggestions.getJSONObject(i);
            if (suggestion != null) {
                booklist.model.BookListItem it = new booklist.model.BookListItem();

                // Only the word and its numeric type are kept; missing values become an empty
                // string and 0.
                it.label = suggestion.optString("word");
                it.type = suggestion.optInt("type");

                list.add(it);
            }
        }

        return list.toArray(new booklist.model.BookListItem[0]);
    }

}
