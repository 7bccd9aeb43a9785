/*
 * Gathers one book's local reading state and annotations into a CloudBookListRequest.BookSyncItem
 * for upload. Either buildBookData overload first loads the book row, which also copies its name,
 * percent, position, time and type into fields. It then attaches bookmarks, highlights and percent
 * ideas, and finally the keys that CloudSyncManager holds as pending deletions for the book. The
 * first overload loads only the rows whose key ids it is given, and the second loads every row of
 * the book. Each annotation query records its result size in a count field and returns null
 * instead of an empty list.
 */
package cloud.dalvetec;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.cloud3.vo.CloudBookListRequest;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.StringUtil;
import app.idea.cache.PercentIdeaDao;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

class BookDataBuilder {
    protected static final String CLOUD_TAG = "Cloud";
    private String uniqueKey;
    protected String bookName;
    protected float readPercent;
    protected String readPosition;
    protected long readTime;
    protected int bookType;

    /**
     * Sizes of the lists built by the latest query of each kind. Each is overwritten by the next
     * query of that kind and is 0 whenever that query returned null.
     */
    private int ideaCount;
    private int highLightCount;
    private int markCount;

    protected BookDataBuilder(String key) {
        uniqueKey = key;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Incremental variant. Each id list may be null or may hold ids with no matching row. Such ids
     * are dropped, so the item can carry null lists even when ids were passed.
     */
    protected CloudBookListRequest.BookSyncItem buildBookData(ArrayList<Long> hightLightKeyIds, ArrayList<Long> markKeyIds, ArrayList<Long> ideaKeyIds, long bookID, String bookUnique) {

        CloudBookListRequest.BookSyncItem item = new CloudBookListRequest.BookSyncItem(queryBookItem(bookID, bookUnique));

        item.setBookmarks(queryBookMarks(markKeyIds, bookID, bookUnique));

        item.setHighlights(queryHighLights(hightLightKeyIds, bookID, bookUnique));

        item.setIdeas(queryIdeas(ideaKeyIds, bookID, bookUnique));

        // Deletion keys are attached in both variants and are looked up by bookUnique rather than
        // by the row id.
        item.setDeletedKeys(CloudSyncManager.getInstance().getPendingIds(bookUnique));

        return item;
    }

    /**
     * Full variant. It sends every annotation stored under the row id; bookUnique is stamped on
     * bookmarks and folded into highlight keys.
     */
    protected CloudBookListRequest.BookSyncItem buildBookData(long bookID, String bookUnique) {

        CloudBookListRequest.BookSyncItem item = new CloudBookListRequest.BookSyncItem(queryBookItem(bookID, bookUnique));

        item.setBookmarks(queryAllBookMarks(bookID, bookUnique));

        item.setHighlights(queryAllHighLights(bookID, bookUnique));

        item.setIdeas(queryAllIdeas(bookID, bookUnique));

        item.setDeletedKeys(CloudSyncManager.getInstance().getPendingIds(bookUnique));

        return item;
    }

    private BookItem queryBookItem(long bookID, String bookUnique) {

        BookItem item = null;
        // If the row is missing, copying its fields throws. The exception is swallowed, so the
        // result is null and the cached fields keep their earlier values.
        try {
            item = DBAdapter.getInstance().queryBook(bookID);
            this.bookName = item.mName;
            this.readPercent = item.mReadPercent;
            this.readPosition = item.mReadPosition;
            this.readTime = item.mReadTime;
            this.bookType = item.mType;

        } catch (Exception e) {

        }
        return item;

    }

    /**
     * Serialises one bookmark under the upload field names. uniquecheck is built with
     * CloudBookUtil.joinKey from the book key and the mark position, and a null or empty summary
     * is sent as an empty string. A JSONException leaves the object holding only the fields put
     * before it.
     */
    private JSONObject bookMarkToJson(BookMark markItem, String bookUnique) {
        String uniqueCheck = CloudBookUtil.joinKey(bookUnique, markItem.mPositon);

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("uniquecheck", uniqueCheck);
            jsonObject.put("marksummary", StringUtil.isEmpty(markItem.mSummary) ? "" : markItem.mSummary);
            jsonObject.put("markpostion", markItem.mPositon);
            jsonObject.put("markpercent", markItem.mPercent);
            jsonObject.put("markstyle", markItem.mStyle);
            jsonObject.put("marktime", markItem.mDate);

        } catch (JSONException ignore) {

        }
        return jsonObject;

    }

    /**
     * 创建上传书签的数据
     */
    private ArrayList<BookMark> queryBookMarks(ArrayList<Long> markKeyIds, long bookID, String bookUnique) {

        // Example: ids {5, 9, 12} where 9 has no row. markCount is 3 for the loop and 2 after
        // filtering, and the two marks come back sorted by bookMarkComparator.
        markCount = markKeyIds == null ? 0 : markKeyIds.size();
        ArrayList<BookMark> newList = new ArrayList<BookMark>();

        for (int i = 0; i < markCount; i++) {
            BookMark item = DBAdapter.getInstance().queryBookMarksByKeyId(markKeyIds.get(i));
            if (item != null) {
                // Each returned mark is tagged with the caller's book key.
                item.mBookUnique = bookUnique;
                newList.add(item);
            }
        }

        markCount = newList == null ? 0 : newList.size();

        // Callers get null rather than an empty list when no id matched a row.
        if (markCount == 0) {
            return null;
        }

        if (markCount > 1) {
            Collections.sort(newList, CloudBookUtil.bookMarkComparator());
        }

        return newList;
    }

    private ArrayList<BookMark> queryAllBookMarks(long bookID, String bookUnique) {

        // Loads every mark stored under the row id. A null result from the adapter is treated as
        // empty.
        ArrayList<BookMark> list = DBAdapter.getInstance().queryBookMarksA(bookID);

        markCount = list == null ? 0 : list.size();

        if (markCount > 0) {
            for (int i = 0; i < markCount; i++) {
                list.get(i).mBookUnique = bookUnique;
            }
            Collections.sort(list, CloudBookUtil.bookMarkComparator());
        }

        markCount = list == null ? 0 : list.size();

        if (markCount == 0) {
            return null;
        }

        return list;
    }

    private ArrayList<BookHighLight> queryHighLights(ArrayList<Long> highLightKeyIds, long bookID, String bookUnique) {

        highLightCount = highLightKeyIds == null ? 0 : highLightKeyIds.size();

        ArrayList<BookHighLight> body = new ArrayList<BookHighLight>();
        for (int i = 0; i < highLightCount; i++) {
            BookHighLight highLight = DBAdapter.getInstance().queryHighLightByKeyID(highLightKeyIds.get(i));
            if (highLight != null) {
                // The key is built from the book key plus both end positions, the same shape that
                // CloudBookSync rebuilds with joinKey3 when it matches deletions.
                highLight.unique = CloudBookUtil.joinKey3(bookUnique, highLight.positionS, highLight.positionE);
                body.add(highLight);
            }
        }
        highLightCount = body == null ? 0 : body.size();

        if (highLightCount <= 0) {
            return null;
        }

        if (highLightCount > 1) {
            Collections.sort(body, CloudBookUtil.bookHighLightComparator());
        }

        return body;
    }

    private ArrayList<BookHighLight> queryAllHighLights(long bookID, String bookUnique) {
        ArrayList<BookHighLight> list = DBAdapter.getInstance().queryHighLightsList(bookID);

        highLightCount = list == null ? 0 : list.size();

        for (int i = 0; i < highLightCount; i++) {
            BookHighLight highLight = list.get(i);
            // Every highlight of the book gets its key rebuilt the same way before the sort.
            highLight.unique = CloudBookUtil.joinKey3(bookUnique, highLight.positionS, highLight.positionE);
        }

        if (highLightCount > 1) {
            Collections.sort(list, CloudBookUtil.bookHighLightComparator());
        }

        highLightCount = list == null ? 0 : list.size();

        if (highLightCount == 0) {
            return null;
        }
        return list;
    }

    /**
     * 创建百分比笔记的数据
     */
    private ArrayList<PercentIdeaBean> queryIdeas(ArrayList<Long> ideaKeyIds, long bookID, String bookUnique) {

        ideaCount = ideaKeyIds == null ? 0 : ideaKeyIds.size();

        ArrayList<PercentIdeaBean> newList = new ArrayList<PercentIdeaBean>();

        for (int i = 0; i < ideaCount; i++) {
            PercentIdeaBean item = PercentIdeaDao.getInstance().findById(ideaKeyIds.get(i));
            if (item != null) {
                newList.add(item);
            }
        }

        // Ideas keep the order of the given ids; unlike marks and highlights, they are not sorted.
        ideaCount = newList == null ? 0 : newList.size();

        if (ideaCount <= 0) {
            return null;
        }

        return newList;

    }

    private ArrayList<PercentIdeaBean> queryAllIdeas(long bookID, String bookUnique) {
        // Returns the dao list as is, unsorted, or null when it is absent or empty.
        ArrayList<PercentIdeaBean> list = PercentIdeaDao.getInstance().findByBookId(bookID);
        ideaCount = list == null ? 0 : list.size();
        if (ideaCount == 0) {
            return null;
        }
        return list;
    }
}
