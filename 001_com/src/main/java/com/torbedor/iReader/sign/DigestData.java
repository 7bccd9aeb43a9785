/*
 * Turns server JSON into card items of several kinds, with mDataType telling which fields a parser
 * filled: 0 for a digest, 1 for a calendar, 2 for a recommendation and 3 for a single recommended
 * book. parseBookDigest handles one item keyed by "dataType". parseBookDigestList walks a "list"
 * array and hands each entry to parseBookDigestNew, which is keyed by "type". Both string entry
 * points return null on a non-zero code, a missing body or any exception. getId and getTitle read
 * from mBookShelfHeaderRecData for types 2 and 3, and from the digest fields otherwise.
 */
package com.torbedor.iReader.sign;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DigestData extends PlayTasker implements Serializable {

    /**
     * Load states for mState; none of the parsers here sets mState, so parsed items keep
     * STATE_LOAD_COMPLETE.
     */
    public static final int STATE_LOAD_COMPLETE = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_LOAD_ERROR = 2;
    public static final int STATE_CALENDAR = 3;

    public String mName;
    public String mDigest;
    public String mPic;
    public String mStartTime;
    public String mEndTime;
    public String mID = "";
    public int mState = STATE_LOAD_COMPLETE;
    public String mCardPic;
    public String mCardTitle;
    public String mCardRecLag;
    public String mAudioUrl;
    public String mShowTime;
    public String mDesc;
    public String mShareUrl;

    public String url;

    public int defaultType;
    public String encStr;
    public boolean isDefault;

    public int mType;
    public int mDefaultImgIndex = -1;
    public CalendarBean mCalendar;

    public IntelligentRecData mIntelligentRecData;
    public BookShelfHeaderRecData mBookShelfHeaderRecData;

    // 0 文摘，1 日历，2 推荐，3 单本书推荐
    public int mDataType;

    /**
     * Audio is offered only when an audio address was parsed and mType is not 1.
     */
    public boolean isDisplayAudio() {
        return !TextUtils.isEmpty(mAudioUrl) && mType != 1;
    }

    public static DigestData parseBookDigest(String temp) {
        if (TextUtils.isEmpty(temp)) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(temp);
            // getInt throws when "code" is missing, and the catch below turns that into null.
            int code = jsonObject.getInt("code");
            JSONObject body = jsonObject.optJSONObject("body");
            // Besides code 0 and a body, the body needs a non-null "id".
            if (code == 0 && body != null && !body.isNull("id")) {
                DigestData data = parseBookDigest(body);
                // Items are dropped when ReadTimeHelper.isBeforeServerTime returns true for
                // mEndTime.
                if (ReadTimeHelper.isBeforeServerTime(data.mEndTime))
                    return null;
                return data;
            } else {
                return null;
            }
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    /**
     * Picks the parser from "dataType". "calendar" gives mDataType 1. "ai" gives 2 and returns
     * null when its desc is empty. "digest" or any other value gives 0, with the digest fields
     * read from obj itself.
     */
    public static DigestData parseBookDigest(JSONObject obj) {
        DigestData data = new DigestData();
        switch (obj.optString("dataType")) {
            case "calendar":
                data.mDataType = 1;
                data.mCalendar = doParseCalendar(obj);
                break;
            case "ai":
                data.mDataType = 2;
                IntelligentRecData aiRecData = doParseIntelligentRec(obj);
                if (aiRecData != null) {
                    data.mIntelligentRecData = aiRecData;
                } else {
                    return null;
                }
                break;
            case "digest":
            default:
                data.mDataType = 0;
                doParseDigest(data, obj);
                break;
        }
        return data;
    }

    /**
     * List-format item keyed by "type", where mDataType 2 means a multi-book recommendation rather
     * than the AI card of parseBookDigest. The declared Exception comes from doParseChannelRec.
     */
    public static DigestData parseBookDigestNew(JSONObject obj) throws Exception {
        DigestData data = new DigestData();
        switch (obj.optString("type")) {
            case "1":
                data.mDataType = 3;
                BookShelfHeaderRecData bookRecData = doParseChannelRec(obj);
                // A type "1" item without a book is still returned with mDataType 3, and getId and
                // getTitle then give null.
                if (bookRecData != null && bookRecData.book != null) {
                    data.mBookShelfHeaderRecData = bookRecData;
                } else {
                    obj.optJSONObject("digest");
                }
                break;
            case "2":
                data.mDataType = 2;
                bookRecData = doParseChannelRec(obj);
                // An item with fewer than two books is dropped.
                if (bookRecData != null && bookRecData.books != null
                        && bookRecData.books.size() >= 2) {
                    data.mBookShelfHeaderRecData = bookRecData;
                } else {
                    return null;
                }
                break;
            case "3":
            default:
                data.mDataType = 0;
                // Digest items read their fields from a nested "digest" object and are dropped
                // without it.
                JSONObject digestObj = obj.optJSONObject("digest");
                if (digestObj == null) {
                    return null;
                }
                doParseDigest(data, digestObj);
                break;
        }
        return data;
    }

    private static void doParseDigest(DigestData data, JSONObject obj) {
        if (StringUtil.isEmpty(obj.toString()))
            return;
        // optString gives "" and optInt gives 0 for missing keys, so absent fields become empty
        // rather than null.
        data.mID = obj.optString("id");
        data.mName = obj.optString("name");
        data.mType = obj.optInt("type");
        data.mAudioUrl = obj.optString("audioAddress");
        data.mUrl = data.mAudioUrl;
        // The server key "shelfRecLag" feeds mDigest.
        data.mDigest = obj.optString("shelfRecLag");
        data.mPic = obj.optString("pic");
        data.mCardPic = obj.optString("cardPic");
        data.mCardTitle = obj.optString("cardTitle");
        data.mCardRecLag = obj.optString("cardRecLag");
        data.mStartTime = obj.optString("startTime");
        data.mShowTime = obj.optString("showTime");
        data.mDesc = obj.optString("desc");
        data.mShareUrl = obj.optString("shareUrl");

        data.mEndTime = obj.optString("endTime");
    }

    private static CalendarBean doParseCalendar(JSONObject obj) {
        CalendarBean calendar = new CalendarBean();

        calendar.image = obj.optString("image");
        calendar.title = obj.optString("title");
        calendar.desc = obj.optString("desc");
        calendar.yearMonth = obj.optString("yearMonth");
        calendar.textColor = obj.optString("textColor");
        calendar.day = obj.optString("day");
        calendar.calendar = obj.optString("calendar");
        calendar.type = obj.optString("type");

        JSONObject bookJson = obj.optJSONObject("book");
        // A book is attached only when it has a non-empty name; otherwise calendar.book stays
        // null.
        if (bookJson != null) {
            String bookName = bookJson.optString("name");
            if (!TextUtils.isEmpty(bookName)) {
                calendar.book = new Book();
                calendar.book.name = bookName;
                calendar.book.author = bookJson.optString("author");
                calendar.book.image = bookJson.optString("image");
                calendar.book.id = bookJson.optString("id");
                calendar.book.url = bookJson.optString("url");
                calendar.book.type = bookJson.optInt("type");
            }
        }

        JSONObject shareDataJson = obj.optJSONObject("shareData");
        if (shareDataJson != null) {
            // Share info is built only when shareData has a nested "Data" object, while Action is
            // read from the outer shareData object.
            JSONObject shareDataDataJson = shareDataJson.optJSONObject("Data");
            if (shareDataDataJson != null) {
                calendar.shareData = new ShareInfo();
                calendar.shareData.Action = shareDataJson.optString("Action");
                calendar.shareData.Data = new ShareData();
                calendar.shareData.Data.picUrl = shareDataDataJson.optString("picUrl");
                calendar.shareData.Data.pos = shareDataDataJson.optString("pos");
                calendar.shareData.Data.shareType = shareDataDataJson.optString("shareType");
                calendar.shareData.Data.summary = shareDataDataJson.optString("summary");
                calendar.shareData.Data.title = shareDataDataJson.optString("title");
                calendar.shareData.Data.type = shareDataDataJson.optString("type");
                calendar.shareData.Data.url = shareDataDataJson.optString("url");
            }
        }

        return calendar;
    }

    private static IntelligentRecData doParseIntelligentRec(JSONObject obj) {
        IntelligentRecData data = new IntelligentRecData();
        data.desc = obj.optString("desc");
        data.url = obj.optString("url");
        data.type = obj.optString("type");
        data.id = obj.optString("id");
        // An empty desc makes the whole AI card invalid, so null is returned.
        if (StringUtil.isEmpty(data.desc)) {
            return null;
        }
        return data;
    }

    private static BookShelfHeaderRecData doParseChannelRec(JSONObject obj) throws Exception {
        BookShelfHeaderRecData data = new BookShelfHeaderRecData();
        data.name = obj.optString("name");
        JSONObject bookJSON = obj.optJSONObject("book");
        if (bookJSON != null) {
            // fastjson maps the JSON text onto the Book fields by name. A missing "book" or
            // "books" leaves that field null.
            data.book = JSON.parseObject(bookJSON.toString(), BookShelfHeaderRecData.Book.class);
        }
        JSONArray booksArray = obj.optJSONArray("books");
        if (booksArray != null) {
            data.books = JSON.parseArray(booksArray.toString(), BookShelfHeaderRecData.Book.class);
        }
        data.type = obj.optString("type");
        data.id = obj.optString("id");
        data.url = obj.optString("url");
        return data;
    }

    public static List<DigestData> parseBookDigestList(String temp) {
        if (TextUtils.isEmpty(temp)) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(temp);
            int code = jsonObject.getInt("code");
            JSONObject body = jsonObject.optJSONObject("body");
            if (code == 0 && body != null) {
                JSONArray datas = body.optJSONArray("list");
                List<DigestData> list = new ArrayList<>();
                // Entries that parse to null are skipped, but an exception from any entry aborts
                // the whole list and returns null through the catch.
                for (int i = 0; i < datas.length(); i++) {
                    JSONObject obj = datas.getJSONObject(i);
                    DigestData data = parseBookDigestNew(obj);
                    if (data != null) {
                        list.add(data);
                    }
                }
                return list;
            } else {
                return null;
            }
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    public static class IntelligentRecData {
        public String url;
        public String id;
        public String type;
        public String desc;
    }

    public String getId() {
        // Types 2 and 3 take their id from mBookShelfHeaderRecData; the other types, including
        // calendar, use mID.
        if (mDataType == 2) {
            if (mBookShelfHeaderRecData != null) {
                return mBookShelfHeaderRecData.id;
            } else {
                return null;
            }
        }
        if (mDataType == 3) {
            if (mBookShelfHeaderRecData != null && mBookShelfHeaderRecData.book != null) {
                // Single-book cards use the book's numeric id, turned into a string.
                return String.valueOf(mBookShelfHeaderRecData.book.id);
            } else {
                return null;
            }
        }
        return mID;
    }

    public String getTitle() {
        // Types 2 and 3 use the recommendation's name; the other types use mCardTitle.
        if (mDataType == 2 || mDataType == 3) {
            if (mBookShelfHeaderRecData != null) {
                return mBookShelfHeaderRecData.name;
            } else {
                return null;
            }
        }
        return mCardTitle;
    }
}
