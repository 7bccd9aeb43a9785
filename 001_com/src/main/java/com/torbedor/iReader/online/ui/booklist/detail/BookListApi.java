/*
 * Builds and sends the network requests behind a book list's detail screen: loading the list and
 * its pages, supplementary books, likes, collecting, edits, comments and replies. Every method
 * except getOneBookInfo follows the same steps: it wraps the callback in a new
 * StatisticsHttpRequest, fills a string-to-string ArrayMap with form fields, passes the finished
 * map to BaseAccountLogin.signParams, runs the URL constant through URL.appendURLParamNoSign, and
 * then calls postForm. getOneBookInfo instead issues a GET through an HttpChannel, with the id in
 * the URL. The class holds no state, and every method returns void, so results reach the caller
 * only through the callback it passed in.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.StatisticsHttpRequest;
import com.torbedor.net.ResponseCallback;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookListApi {

    public BookListApi() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Requests the first page of a list's detail with size PAGE_SIZE and no page field. is_edit is
     * added only when isEdit is exactly "true", so null, "false" or "TRUE" all leave the key out.
     */
    public void loadBookListDetail(String bookListId, String isEdit, ResponseCallback reqCallback) {
        StatisticsHttpRequest statisticsHttpRequest = new StatisticsHttpRequest(reqCallback);

        Map<String, String> params = new ArrayMap<String, String>();
        // The user name is read from the Account singleton on each call, so the request carries
        // whoever is signed in at that moment.
        params.put("user_name", Account.getInstance().getUserName());
        params.put("booklist_id", bookListId);
        params.put("size", PAGE_SIZE + "");
        if ("true".equals(isEdit)) {
            params.put("is_edit", isEdit);
        }

        final String mUrl = URL.URL_BOOKLIST_DETAIL_PHP;
        // signParams runs after the last put here and in every other form request, so the map it
        // receives is the complete form; a field added after this call would not have been seen by
        // it.
        BaseAccountLogin.signParams(params);
        final String url = URL.appendURLParamNoSign(mUrl);
        statisticsHttpRequest.postForm(url, params);
    }

    /**
     * The page number is sent twice: as the page form field and as a page query appended to the
     * URL before appendURLParamNoSign. With page 3, the URL gains "&page=3" and the form holds
     * page=3.
     */
    public void loadBookListDetailPage(String bookListId, int page, String isEdit, ResponseCallback reqCallback) {
        StatisticsHttpRequest statisticsHttpRequest = new StatisticsHttpRequest(reqCallback);

        String user_name = Account.getInstance().getUserName();
        Map<String, String> params = new ArrayMap<String, String>();
        params.put("user_name", user_name);
        params.put("size", PAGE_SIZE + "");
        params.put("booklist_id", bookListId);
        params.put("page", page + "");
        if ("true".equals(isEdit)) {
            params.put("is_edit", isEdit);
        }
        String mUrl = URL.URL_BOOKLIST_DETAIL_PHP;
        mUrl += "&page=" + page;
        BaseAccountLogin.signParams(params);
        final String url = URL.appendURLParamNoSign(mUrl);
        statisticsHttpRequest.postForm(url, params);
    }

    /**
     * Pages supplementary books by list id and page only; unlike loadReplenish2More, it sends no
     * user_name.
     */
    public void loadReplenishMore(String bookListId, int page, ResponseCallback reqCallback) {
        StatisticsHttpRequest statisticsHttpRequest = new StatisticsHttpRequest(reqCallback);

        Map<String, String> params = new ArrayMap<String, String>();
        params.put("booklist_id", bookListId);
        params.put("page", page + "");

        final String mUrl = URL.URL_BOOKLIST_REPLENISH_MORE;
        BaseAccountLogin.signParams(params);
        final String url = URL.appendURLParamNoSign(mUrl);
        statisticsHttpRequest.postForm(url, params);
    }

    public void loadReplenish2More(String bookListId, int page, ResponseCallback reqCallback) {
        StatisticsHttpRequest statisticsHttpRequest = new StatisticsHttpRequest(reqCallback);

        Map<String, String> params = new ArrayMap<String, String>();
        params.put("booklist_id", bookListId);
        params.put("page", page + "");
        params.put("user_name", Account.getInstance().getUserName());

        final String mUrl = URL.URL_BOOKLIST_REPLENISH2_MORE;
        BaseAccountLogin.signParams(params);
        final String url = URL.appendURLParamNoSign(mUrl);
        statisticsHttpRequest.postForm(url, params);
    }

    /**
     * This endpoint takes the list id under the key bklist_id, not booklist_id as the other
     * requests do.
     */
    public void deleteReplenishBook(String bookListId, String bookId, ResponseCallback reqCallback) {
        StatisticsHttpRequest statisticsHttpRequest = new StatisticsHttpRequest(reqCallback);

        Map<String, String> params = new ArrayMap<String, String>();
        params.put("book_id", bookId);
        params.put("bklist_id", bookListId);
        params.put("user_name", Account.getInstance().getUserName());

        final String mUrl = URL.URL_BOOKLIST_REPLENISH2_DETELE;
        BaseAccountLogin.signParams(params);
        final String url = URL.appendURLParamNoSign(mUrl);
        statisticsHttpRequest.postForm(url, params);
    }

    /**
     * Here bookId is concatenated directly onto the URL constant. URL.appendURLParam, not the
     * NoSign variant, adds the common params, and the HttpEventListener gets the result from a
     * fresh HttpChannel. signParams is not called.
     */
    public void getOneBookInfo(String bookId, HttpEventListener reqCallback) {
        HttpChannel httpChannel = new HttpChannel();
        String url = URL.URL_GET_DOWN_ONE_BOOK_INFO + bookId;
        httpChannel.setListener(reqCallback);
        httpChannel.get2(URL.appendURLParam(url));
    }

    public void addBookListToCollect(String bookListId, ResponseCallback reqCallback) {
        StatisticsHttpRequest statisticsHttpRequest = new StatisticsHttpRequest(reqCallback);

        Map<String, String> params = new ArrayMap<String, String>();
        params.put("user_name", Account.getInstance().getUserName());
        params.put("booklist_id", bookListId);

        final String mUrl = URL.URL_BOOKLIST_ADD_BOOKLIST_TO_COLLECT;
        BaseAccountLogin.signParams(params);
        final String url = URL.appendURLParamNoSign(mUrl);
        statisticsHttpRequest.postForm(url, params);
    }

    /**
     * Sends the same two fields as addBookListToCollect; only the endpoint differs.
     */
    public void removeBookListFromCollect(String bookListId, ResponseCallback reqCallback) {
        StatisticsHttpRequest statisticsHttpRequest = new StatisticsHttpRequest(reqCallback);

        Map<String, String> params = new ArrayMap<String, String>();
        params.put("user_name", Account.getInstance().getUserName());
        params.put("booklist_id", bookListId);

        final String mUrl = URL.URL_BOOKLIST_REMOVE_BOOKLIST_TO_COLLECT;
        BaseAccountLogin.signParams(params);
        final String url = URL.appendURLParamNoSign(mUrl);
        statisticsHttpRequest.postForm(url, params);
    }

    public void likeBookList(String bookListId, ResponseCallback reqCallback) {
        StatisticsHttpRequest statisticsHttpRequest = new StatisticsHttpRequest(reqCallback);

        Map<String, String> params = new ArrayMap<String, String>();
        params.put("user_name", Account.getInstance().getUserName());
        params.put("booklist_id", bookListId);

        final String mUrl = URL.URL_BOOKLIST_DO_LIKE;
        BaseAccountLogin.signParams(params);
        final String url = URL.appendURLParamNoSign(mUrl);
        statisticsHttpRequest.postForm(url, params);
    }

    /**
     * Unlike likeBookList, this also names the supplementary entry through addition_id.
     */
    public void likeReplenishBook(String bookListId, String additionId, ResponseCallback reqCallback) {
        StatisticsHttpRequest statisticsHttpRequest = new StatisticsHttpRequest(reqCallback);

        Map<String, String> params = new ArrayMap<String, String>();
        params.put("user_name", Account.getInstance().getUserName());
        params.put("booklist_id", bookListId);
        params.put("addition_id", additionId);

        final String mUrl = URL.URL_BOOKLIST_REPLENISH2_DOLIKE;
        BaseAccountLogin.signParams(params);
        final String url = URL.appendURLParamNoSign(mUrl);
        statisticsHttpRequest.postForm(url, params);
    }

    /**
     * The server-side book id in server_id goes out under the book_id key.
     */
    public void deleteBookFromBookList(String bookListId, String server_id, ResponseCallback reqCallback) {
        StatisticsHttpRequest statisticsHttpRequest = new StatisticsHttpRequest(reqCallback);

        Map<String, String> params = new ArrayMap<String, String>();
        params.put("user_name", Account.getInstance().getUserName());
        params.put("booklist_id", bookListId);
        params.put("book_id", server_id);

        final String mUrl = URL.URL_BOOKLIST_DELETE_BOOK;
        BaseAccountLogin.signParams(params);
        final String url = URL.appendURLParamNoSign(mUrl);
        statisticsHttpRequest.postForm(url, params);
    }

    /**
     * 更新书单信息
     *
     * @param commentContent
     * @param mRecommendReason
     * @param beanBookListDetail
     * @param reqCallback
     */
    public void updateBookListInfo(String commentContent, String mRecommendReason, BeanDetail beanBookListDetail, ResponseCallback reqCallback) {
        // beanBookListDetail and its mBeanUpdate are read without null checks, so both must be
        // non-null.
        StatisticsHttpRequest statisticsHttpRequest = new StatisticsHttpRequest(reqCallback);

        Map<String, String> params = new ArrayMap<String, String>();
        params.put("booklist_id", beanBookListDetail.mBeanUpdate.mId);
        // need_filter is always "True" from this method; updateBookListDetail posts to the same
        // URL without it.
        params.put("need_filter", "True");
        // A null commentContent or mRecommendReason leaves out its key, but an empty string is
        // still sent as an empty value.
        if (commentContent != null)
            params.put("name", commentContent);
        if (mRecommendReason != null)
            params.put("description", mRecommendReason);
        params.put("user_name", Account.getInstance().getUserName());
        params.put("is_public", beanBookListDetail.mBeanUpdate.mIsPublic);
        params.put("can_add", beanBookListDetail.mBeanUpdate.mCanAdd);

        ArrayList<AbsBeanDetail> mDetailBookList = beanBookListDetail.mDetailBookList;
        // books is sent only when the list has entries; if none of them is a checked
        // BeanDetailBook, the key still goes out as "[]". For example, a non-book entry, a checked
        // ISBN book and an unchecked book yield one object whose id comes from getISBNId().
        if (mDetailBookList != null && mDetailBookList.size() > 0) {
            JSONArray books = new JSONArray();
            for (AbsBeanDetail beanDetail : mDetailBookList) {
                // A JSONException drops only that book after logging it; the loop goes on with the
                // rest.
                try {
                    if (beanDetail instanceof BeanDetailBook) {
                        final JSONObject book = new JSONObject();
                        BeanDetailBook mBook = (BeanDetailBook) beanDetail;
                        // Only books whose temp.checked is set are sent, with temp.value as desc. ISBN books
                        // use getISBNId() in place of mBookId.
                        if (mBook.temp.checked) {
                            if (mBook.isISBN()) {
                                book.put("id", mBook.getISBNId());
                            } else {
                                book.put("id", mBook.mBookId);
                            }
                            book.put("desc", mBook.temp.value);
                            books.put(book);
                        }
                    }
                } catch (JSONException e) {
                    LOG.e(e);
                }
            }
            params.put("books", books.toString());

        }

        final String mUrl = URL.URL_BOOKLIST_UPDATE_INFO;
        BaseAccountLogin.signParams(params);
        final String url = URL.appendURLParamNoSign(mUrl);
        statisticsHttpRequest.postForm(url, params);
    }

    /**
     * 更新书单信息
     *
     * @param bean
     * @param reqCallback
     */
    public void updateBookListDetail(BeanDetail bean, ResponseCallback reqCallback) {
        // Sends name and description from mBeanUpdate unconditionally, with no books or
        // need_filter fields, to the same endpoint as updateBookListInfo; bean.mBeanUpdate must be
        // non-null.
        StatisticsHttpRequest statisticsHttpRequest = new StatisticsHttpRequest(reqCallback);

        Map<String, String> params = new ArrayMap<String, String>();
        params.put("booklist_id", bean.mBeanUpdate.mId);
        params.put("name", bean.mBeanUpdate.mName);
        params.put("description", bean.mBeanUpdate.mDescription);
        params.put("user_name", Account.getInstance().getUserName());
        params.put("is_public", bean.mBeanUpdate.mIsPublic);
        params.put("can_add", bean.mBeanUpdate.mCanAdd);

        final String mUrl = URL.URL_BOOKLIST_UPDATE_INFO;
        BaseAccountLogin.signParams(params);
        final String url = URL.appendURLParamNoSign(mUrl);
        statisticsHttpRequest.postForm(url, params);
    }

    /**
     * The comment endpoints take the page under "p", not "page", and scrollPage is sent as given
     * with no range check.
     */
    public void loadCommentList(String mBookListId, int scrollPage, ResponseCallback reqCallback) {
        StatisticsHttpRequest statisticsHttpRequest = new StatisticsHttpRequest(reqCallback);

        Map<String, String> params = new ArrayMap<String, String>();
        params.put("booklist_id", mBookListId);
        params.put("p", scrollPage + "");

        final String mUrl = URL.URL_COMMENT_LIST;
        BaseAccountLogin.signParams(params);
        final String url = URL.appendURLParamNoSign(mUrl);
        statisticsHttpRequest.postForm(url, params);
    }

    /**
     * 加载指定评论详情
     *
     * @param mCommentId
     * @param page
     * @param reqCallback
     */
    public void loadCommentDetail(String mCommentId, int page, ResponseCallback reqCallback) {
        StatisticsHttpRequest statisticsHttpRequest = new StatisticsHttpRequest(reqCallback);

        Map<String, String> params = new ArrayMap<String, String>();
        params.put("cmnt_id", mCommentId);
        params.put("p", page + "");

        final String mUrl = URL.URL_COMMENT_DETAIL;
        BaseAccountLogin.signParams(params);
        final String url = URL.appendURLParamNoSign(mUrl);
        statisticsHttpRequest.postForm(url, params);
    }

    /**
     * Sends the same cmnt_id and p fields as loadCommentDetail, only to the reply endpoint.
     */
    public void loadCommentReplies(String mCommentId, int page, ResponseCallback reqCallback) {
        StatisticsHttpRequest statisticsHttpRequest = new StatisticsHttpRequest(reqCallback);

        Map<String, String> params = new ArrayMap<String, String>();
        params.put("cmnt_id", mCommentId);
        params.put("p", page + "");

        final String mUrl = URL.URL_COMMENT_DETAIL_REPLY;
        BaseAccountLogin.signParams(params);
        final String url = URL.appendURLParamNoSign(mUrl);
        statisticsHttpRequest.postForm(url, params);
    }

    public void likeComment(String booklistId, String commentId, ResponseCallback reqCallback) {
        StatisticsHttpRequest statisticsHttpRequest = new StatisticsHttpRequest(reqCallback);

        Map<String, String> params = new ArrayMap<String, String>();
        params.put("cmnt_id", commentId);
        params.put("booklist_id", booklistId);
        params.put("user_name", Account.getInstance().getUserName());

        final String mUrl = URL.URL_COMMENT_DO_LIKE;
        BaseAccountLogin.signParams(params);
        final String url = URL.appendURLParamNoSign(mUrl);
        statisticsHttpRequest.postForm(url, params);
    }

    /**
     * Sends the same three fields as likeComment; only the endpoint differs.
     */
    public void deleteComment(String booklistId, String commentId, ResponseCallback reqCallback) {
        StatisticsHttpRequest statisticsHttpRequest = new StatisticsHttpRequest(reqCallback);

        Map<String, String> params = new ArrayMap<String, String>();
        params.put("cmnt_id", commentId);
        params.put("booklist_id", booklistId);
        params.put("user_name", Account.getInstance().getUserName());

        final String mUrl = URL.URL_COMMENT_DO_DETELE;
        BaseAccountLogin.signParams(params);
        final String url = URL.appendURLParamNoSign(mUrl);
        statisticsHttpRequest.postForm(url, params);
    }

    /**
     * 提交评论/回复
     *
     * @param mBookListId
     * @param content      内容
     * @param mBookInfoId  关联书籍
     * @param mPartent     回复 id - 有的话，为回复
     * @param reqCallback
     */
    public void submitReply(String mBookListId, String content, String mBookInfoId, String mPartent, ResponseCallback reqCallback) {
        StatisticsHttpRequest statisticsHttpRequest = new StatisticsHttpRequest(reqCallback);

        Map<String, String> params = new ArrayMap<String, String>();
        String userName = Account.getInstance().getUserName();
        params.put("booklist_id", mBookListId);
        params.put("user_name", userName);
        // Blank content is dropped: null, "" and whitespace-only values all omit the key.
        // Non-blank content is sent untrimmed, so "  hi " goes out as "  hi ".
        if (!TextUtils.isEmpty(content) && !TextUtils.isEmpty(content.trim())) {
            params.put("content", content);
        }
        // book_info_list and parent are checked without trimming: null or "" leaves them out, but
        // a value of only spaces is sent.
        if (!TextUtils.isEmpty(mBookInfoId)) {
            params.put("book_info_list", mBookInfoId);
        }
        if (!TextUtils.isEmpty(mPartent)) {
            params.put("parent", mPartent);
        }
        final String mUrl = URL.URL_COMMENT_SUBMIT_REPLY;
        BaseAccountLogin.signParams(params);
        final String url = URL.appendURLParamNoSign(mUrl);
        statisticsHttpRequest.postForm(url, params);
    }

    /**
     * 创建假设书单
     *
     * @param bookItemList
     * @param reqCallback
     */
    public void createSuppositionalBookList(ArrayList<BookItem2> bookItemList, ResponseCallback reqCallback) {
        StatisticsHttpRequest statisticsHttpRequest = new StatisticsHttpRequest(reqCallback);

        Map<String, String> params = new ArrayMap<String, String>();
        params.put("user_name", Account.getInstance().getUserName());
        // With a null or empty list, only user_name is posted and there is no books key.
        if (bookItemList != null && bookItemList.size() > 0) {
            JSONArray books = new JSONArray();
            for (BookItem2 book : bookItemList) {
                try {
                    // Each book becomes an id, a name passed through PATH.getBookNameNoQuotation,
                    // and an empty desc; a JSONException skips that book after logging it.
                    final JSONObject bookJson = new JSONObject();
                    bookJson.put("id", book.bookId);
                    bookJson.put("book_name", PATH.getBookNameNoQuotation(book.bookName));
                    bookJson.put("desc", "");
                    books.put(bookJson);
                } catch (JSONException e) {
                    LOG.e(e);
                }
            }
            params.put("books", books.toString());
        }
        final String mUrl = URL.URL_CREATE_SUPPOSITIONAL_BOOKLIST;
        BaseAccountLogin.signParams(params);
        final String url = URL.appendURLParamNoSign(mUrl);
        statisticsHttpRequest.postForm(url, params);
    }

    /**
     * The page size both detail loaders send as the size field; PAGE_SIZE + "" yields the string
     * "10".
     */
    public static final int PAGE_SIZE = 10;
}
