/*
 * Holds one bookmark record, filled in through the setters. `getJSONObject` turns it into a JSON
 * object whose "uniquecheck" key joins the book's unique key with the bookmark position.
 */
package com.torbedor.iReader.read.Book;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.idea.bean.JsonConvertible;
import com.torbedor.iReader.tools.StringUtil;

import cloud.dalvetec.CloudBookUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class BookMark implements JsonConvertible {

    public long mID;
    public long mBookID; // 用于查询
    public String mBookUnique;
    public long mDate;
    public int mStyle;
    public String mSummary;
    public String mPositon;
    public float mPercent;

    public BookMark() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public void setID(long id) {
        mID = id;
    }

    public void setBookID(long id) {
        mBookID = id;
    }

    public void setDate(long date) {
        mDate = date;
    }

    public void setStyle(int style) {
        mStyle = style;
    }

    public void setSummary(String summary) {
        mSummary = summary;
    }

    public void setPositon(String pos) {
        mPositon = pos;
    }

    public void setPercent(float percent) {
        mPercent = percent;
    }

    @Override
    public JSONObject getJSONObject() {

        // Joins the book's unique key with the position string, so the same book and position give
        // the same key.
        String unique = CloudBookUtil.joinKey(mBookUnique, mPositon);
        JSONObject jsonProfile = new JSONObject();

        try {
            jsonProfile.put("uniquecheck", unique);
            // A null or empty summary is written as "". The remaining values go in as stored, and
            // a null position drops its key, because `JSONObject.put` with null removes the
            // mapping.
            jsonProfile.put("marksummary", StringUtil.isEmptyNull(mSummary) ? "" : mSummary);
            jsonProfile.put("markpostion", mPositon);
            jsonProfile.put("markpercent", mPercent);
            jsonProfile.put("markstyle", mStyle);
            jsonProfile.put("marktime", mDate);
        } catch (JSONException e) {
        }

        return jsonProfile;
    }

}
