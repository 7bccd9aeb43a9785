/*
 * Captures one book's row from the local database, together with its bookmarks, highlights and
 * ideas, so they can be turned into VersionMark lists for a cloud sync request. Construct it with
 * a row id, then call loadFromDb. That call fills the book fields and bookKey first, and the
 * bookmark and highlight keys are built from that bookKey. Each collection is sorted by its
 * comparator before it goes into a LinkedHashMap, so the item lists come out in that order. The
 * get...Items methods return null until loadFromDb has succeeded, because the maps are only
 * created there.
 */
package com.torbedor.iReader.cloud3.vo;

import com.android.internal.util.Predicate;
import app.idea.cache.PercentIdeaDao;
import cloud.dalvetec.CloudBookUtil;
import com.torbedor.iReader.cloud3.vo.CloudSyncRequest.VersionMark;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BookCloudSnapshot {
    public long bookRowId;
    public int bookType;
    public int bookId;
    public String readPosition;
    public long readTime;
    public String filePath;
    public float readPercent;
    public String bookName;
    /**
     * key=epubStateStore value=[本地数据库id, 本地上次同步时间]
     */
    public LinkedHashMap<String, SyncTimestamps> bookmarks;
    /**
     * 书签记录的时候,不是跟书籍的id一致.使用bookKey来标识.
     */
    public String bookKey;
    /**
     * key=joinkey3 value=[本地数据库id, 样式]
     */
    public LinkedHashMap<String, SyncTimestamps> highlights;
    /**
     * Keyed by each idea's own unique string; each value carries the idea's row id and style.
     */
    public LinkedHashMap<String, SyncTimestamps> ideas;

    /**
     * Only stores the row id; every other field keeps its default until loadFromDb finds the row.
     */
    public BookCloudSnapshot(long bookRowId) {
        this.bookRowId = bookRowId;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Returns false and changes nothing when no row matches. Otherwise it overwrites every field
     * from the row, including bookRowId with the row's mID, and rebuilds all three maps from
     * scratch.
     */
    public boolean loadFromDb() {
        BookItem book = DBAdapter.getInstance().queryBook(bookRowId);
        if (book == null) {
            return false;
        } else {
            this.bookRowId = book.mID;
            this.bookType = book.mType;
            this.bookId = book.mBookID;
            this.readPosition = book.mReadPosition;
            this.readTime = book.mReadTime;
            this.filePath = book.mFile;
            this.readPercent = book.mReadPercent;
            this.bookName = book.mName;
            // Must be set before the loaders run, since bookmark and highlight keys are joined
            // from it.
            this.bookKey = CloudBookUtil.getBookKey(book);
            loadBookmarks();
            loadHighlights();
            loadIdeas();
        }
        return true;
    }

    /**
     * A null list counts as empty. Sorting before insertion fixes the map's iteration order, which
     * toItems keeps when it builds the request items.
     */
    private void loadBookmarks() {
        bookmarks = new LinkedHashMap<String, SyncTimestamps>();
        List<BookMark> bookmarkList = DBAdapter.getInstance().queryBookMarksA(bookRowId);
        int len = bookmarkList == null ? 0 : bookmarkList.size();
        if (len > 1) {
            Collections.sort(bookmarkList, CloudBookUtil.bookMarkComparator());
        }
        for (int i = 0; i < len; i++) {
            BookMark bookMark = bookmarkList.get(i);
            // Two bookmarks at the same position produce the same key. The later one in sorted
            // order replaces the value, while the key keeps its first insertion slot.
            String key = CloudBookUtil.joinKey(bookKey, bookMark.mPositon);
            SyncTimestamps syncTimestamps = new SyncTimestamps();
            // For bookmarks, localTime carries the row id and lastSyncTime the bookmark date;
            // syncStatus 1 is also used for highlights.
            syncTimestamps.localTime = bookMark.mID;
            syncTimestamps.lastSyncTime = bookMark.mDate;
            syncTimestamps.syncStatus = 1;
            bookmarks.put(key, syncTimestamps);
        }
    }

    private void loadHighlights() {
        highlights = new LinkedHashMap<String, SyncTimestamps>();
        List<BookHighLight> bookHighLights = DBAdapter.getInstance().queryHighLightsList(bookRowId);

        int len = bookHighLights == null ? 0 : bookHighLights.size();
        if (len > 1) {
            Collections.sort(bookHighLights, CloudBookUtil.bookHighLightComparator());
        }

        for (int i = 0; i < len; i++) {
            BookHighLight bookHighLight = bookHighLights.get(i);
            // The key joins bookKey with the start and end positions, so highlights over the same
            // range collapse to one entry.
            String key = CloudBookUtil.joinKey3(bookKey, bookHighLight.positionS, bookHighLight.positionE);
            SyncTimestamps syncTimestamps = new SyncTimestamps();
            syncTimestamps.localTime = bookHighLight.id;
            // For highlights, lastSyncTime holds the style value, which toItems then sends as
            // markTime.
            syncTimestamps.lastSyncTime = bookHighLight.style;
            syncTimestamps.syncStatus = 1;
            highlights.put(key, syncTimestamps);
        }
    }

    private void loadIdeas() {
        ideas = new LinkedHashMap<String, SyncTimestamps>();
        ArrayList<PercentIdeaBean> percentIdeaBeans = PercentIdeaDao.getInstance().findByBookId(bookRowId);
        int len = percentIdeaBeans == null ? 0 : percentIdeaBeans.size();
        if (len > 1) {
            Collections.sort(percentIdeaBeans, CloudBookUtil.percentIdeaComparator());
        }

        for (int i = 0; i < len; i++) {
            PercentIdeaBean percentIdeaBean = percentIdeaBeans.get(i);
            // Ideas are keyed without bookKey and get syncStatus 3 instead of 1.
            String key = percentIdeaBean.unique;
            SyncTimestamps syncTimestamps = new SyncTimestamps();
            syncTimestamps.localTime = percentIdeaBean.id;
            syncTimestamps.lastSyncTime = percentIdeaBean.style;
            syncTimestamps.syncStatus = 3;
            ideas.put(key, syncTimestamps);
        }
    }

    public ArrayList<VersionMark> getBookmarkItems() {
        return toItems(bookmarks);
    }

    public ArrayList<VersionMark> getIdeaItems() {
        return toItems(ideas);
    }

    public ArrayList<VersionMark> getHighlightItems() {
        return toItems(highlights);
    }

    /**
     * Returns null for a null map and an empty list for an empty one. Each entry becomes one
     * VersionMark, with the key as uniqueCheck and lastSyncTime as markTime, in map order;
     * localTime and syncStatus are not carried over.
     */
    private ArrayList<VersionMark> toItems(LinkedHashMap<String, SyncTimestamps> syncTimestamps) {
        ArrayList<VersionMark> items = null;
        if (syncTimestamps != null) {
            Iterator<Map.Entry<String, SyncTimestamps>> iterator = syncTimestamps.entrySet().iterator();
            items = new ArrayList<VersionMark>();
            while (iterator.hasNext()) {
                Map.Entry<String, SyncTimestamps> entry = iterator.next();
                VersionMark versionMark = new VersionMark();
                versionMark.uniqueCheck = entry.getKey();
                SyncTimestamps value = entry.getValue();
                versionMark.markTime = value.lastSyncTime;
                items.add(versionMark);
            }
        }
        return items;
    }

}
