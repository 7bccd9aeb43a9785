/*
 * Holds one book for the shelf as a bag of public fields covering catalog data, shelf state and
 * display flags. Only seven fields go into fastjson output, under the keys named in their
 * annotations, such as bId and bName. The rest are marked serialize=false and stay out. The pinyin
 * forms of the name and the unique key are computed on first read and then kept in their fields.
 * Equality and hashing combine uniqueKey, bookType and id.
 */
package com.torbedor.iReader.bookshelf.item;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.android.internal.util.Predicate;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;

import java.util.UUID;

/**
 * 书籍对象
 */
public class BookItem2 {
    @JSONField(serialize = false) public long id;
    @JSONField(serialize = false) public BookStatus status;
    /**
     * isLocalBook() reads a bookId of 0 as a local book, so a catalog id of 0 would be taken for a
     * local one.
     */
    @JSONField(name = "bId") public int   bookId;
    @JSONField(serialize = false) public boolean checked;
    @JSONField(serialize = false) public byte flag;

    @JSONField(name = "rName") public String resName;
    @JSONField(serialize = false) public int readOrder;
    @JSONField(serialize = false) public int chapterCount;
    @JSONField(serialize = false) public int serverBookId;
    @JSONField(serialize = false) public String coverPath;
    @JSONField(name = "totalSize") public int totalSize;
    /**
     * Both sort indexes start at 100000000 until assigned, so an item that was never given an
     * order carries that value.
     */
    @JSONField(serialize = false) public long sortIndex = 100000000L;
    @JSONField(serialize = false) public long groupSortIndex = 100000000L;
    @JSONField(serialize = false) public boolean pinned = false;
    @JSONField(serialize = false) public boolean subscribed;
    @JSONField(serialize = false) public String deviceId;
    @JSONField(name = "bType") public int bookType;
    @JSONField(serialize = false) public int subType;
    /**
     * Starts as "" rather than null; the pinyin getters pass this value to their converters.
     */
    @JSONField(name = "bName") public String bookName = "";
    @JSONField(serialize = false) public String filePath = "";
    /** 书籍的唯一标识，为空时在 getUniqueKey() 中生成 */
    @JSONField(serialize = false) public String uniqueKey = "";
    /**
     * Empty means not yet computed: getPinYinStr() and getPinYin() fill these caches from bookName
     * and return the stored value afterwards.
     */
    @JSONField(serialize = false) public String pinYinStr = "";
    @JSONField(serialize = false) public String pinYin = "";
    @JSONField(serialize = false) public int cloudId = 0;
    @JSONField(serialize = false) public String coverUrl = "";
    @JSONField(serialize = false) public String summary = "";
    @JSONField(name = "readTime") public String readTime;
    @JSONField(serialize = false) public boolean valid;
    @JSONField(serialize = false) public int addSource;
    @JSONField(serialize = false) public String coverFlag;
    @JSONField(name = "author") public String author = "";
    @JSONField(serialize = false) public String subAuthor = "";
    @JSONField(serialize = false) public String publisher;
    @JSONField(serialize = false) public String channelId;
    @JSONField(serialize = false) public String category;
    @JSONField(serialize = false) public String chargeType;
    @JSONField(serialize = false) public String categoryId;
    @JSONField(serialize = false) public int bookState;
    @JSONField(serialize = false) public String tags;
    @JSONField(serialize = false) public int styleType;
    @JSONField(serialize = false) public boolean vipSubscribed;
    @JSONField(serialize = false) public boolean limitFree;
    @JSONField(serialize = false) public int volumeId;
    @JSONField(serialize = false) public int rankTypeId;
    @JSONField(serialize = false) public int partId;
    @JSONField(serialize = false) public String descTags;
    @JSONField(serialize = false) public String descTagName;
    @JSONField(serialize = false) public long searchOrder;
    @JSONField(serialize = false) public int areaId;
    @JSONField(serialize = false) public boolean hasSeries = false;

    // The shelf's own fields, filled from the shelf rows (BookShelfCursorWrapper, SearchBookCursor)
    // and the catalog; none goes to JSON.
    /** The shelf row's id; the key of BookShelfCache. */
    @JSONField(serialize = false) public long fileSize;
    /** The book file's path. */
    @JSONField(serialize = false) public String uuid;
    /** The cover's path. */
    @JSONField(serialize = false) public String localPath;
    /** The shelf class (folder) the item stands in. */
    @JSONField(serialize = false) public String version;
    @JSONField(serialize = false) public BookStatus shelfState;
    /** The cover is not one the user chose. */
    @JSONField(serialize = false) public boolean isSelected;
    /** The book has new chapters. */
    @JSONField(serialize = false) public boolean isHidden;
    /** The book is being read aloud (voice playing). */
    @JSONField(serialize = false) public boolean isLocalBook;
    /** A price reminder stands for the book. */
    @JSONField(serialize = false) public boolean isDirty;
    /** The book is in the reminder (recommended) tag. */
    @JSONField(serialize = false) public boolean isChecked;
    /** The reading position. */
    @JSONField(serialize = false) public String sortKey;
    /** The read percentage. */
    @JSONField(serialize = false) public String thumbUrl;
    @JSONField(serialize = false) public String pinYinName = "";
    @JSONField(serialize = false) public String searchPinYin = "";
    /** Catalog items: resource type, id, name and version. */
    @JSONField(serialize = false) public int downloadState;
    @JSONField(serialize = false) public int downloadProgress;
    @JSONField(serialize = false) public String resourceName;
    @JSONField(serialize = false) public int sourceType;
    /** The shelf order; -1 or 100000000 until it is read from the database. */
    @JSONField(serialize = false) public long rankScore = -1;
    /** Breaks ties of rankScore, earlier first. */
    @JSONField(serialize = false) public long expireTime;
    /** Where the book came from (book source). */
    @JSONField(serialize = false) public int pageIndex;

    public BookItem2() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Mixes uniqueKey, bookType and id with the multiplier 31. It reads the uniqueKey field
     * directly, so an empty key hashes as "" until getUniqueKey() fills it. The long id is folded
     * into an int by xoring its halves: for id 0x100000005, id>>>32 is 1, the xor gives
     * 0x100000004, and the cast keeps 4.
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (this.uniqueKey == null ? 0 : this.uniqueKey.hashCode());
        result = prime * result + bookType;
        result = prime * result + (int) (this.id ^ (this.id >>> 32));
        return result;
    }

    /**
     * Matches hashCode: two items are equal only when uniqueKey, bookType and id all agree. The
     * getClass() check means an instance of a subclass never equals a plain BookItem2.
     */
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        BookItem2 other = (BookItem2) obj;
        // A null key equals only a null key; "" and null count as different keys.
        if (this.uniqueKey == null) {
            if (other.uniqueKey != null) return false;
        } else if (!this.uniqueKey.equals(other.uniqueKey)) return false;
        if (bookType != other.bookType) return false;
        if (id != other.id) return false;
        return true;
    }

    /**
     * Recomputes on every call for as long as the converter returns an empty string, because only
     * a non-empty result is kept.
     */
    public String getPinYinStr() {
        if (TextUtils.isEmpty(pinYinStr)) pinYinStr = core.getPinYinStr(bookName);
        return pinYinStr;
    }

    public String getPinYin() {
        if (TextUtils.isEmpty(pinYin)) pinYin = SearchLocalBookUtil.getPinYin(bookName);
        return pinYin;
    }

    /**
     * An empty key is replaced by a random UUID on first call and kept. This changes hashCode and
     * equals for this item, so code that needs a stable key, such as a download task id, gets it
     * through this call.
     */
    public String getUniqueKey() {
        if (TextUtils.isEmpty(uniqueKey)) {
            uniqueKey = UUID.randomUUID().toString();
        }
        return uniqueKey;
    }

    /**
     * A method, separate from the isLocalBook field; it decides only from bookId being 0.
     */
    public boolean isLocalBook() {
        return bookId == 0;
    }

}
