/*
 * Holds one bookmark of a book, with its position string, read percent, style, summary and time.
 * getJSONObject turns it into a JSONObject, adding a check value that BookMarkChecksum derives
 * from mBookUnique and the position. Both of those fields should be set before serializing.
 */
package com.torbedor.ReadComponent.CommonLayer.JniEngine.Book;

import org.json.JSONException;
import org.json.JSONObject;

import checksum.BookMarkChecksum;

import json.JsonSerializable;

import util.StringUtil;

public class BookMark implements JsonSerializable {
    public long mID;
    public long mBookID;
    public float mPercent;
    public long mDate;
    
    public String mPositon;
    public int mStyle;
    public String mSummary;

    public boolean mShowHeader = false;
    public String mBookUnique;

    public BookMark() {
    }

    public void setDate(long date) {
        mDate = date;
    }

    public void setID(long id) {
        mID = id;
    }

    public void setBookID(long id) {
        mBookID = id;
    }

    public void setPercent(float percent) {
        mPercent = percent;
    }

    public void setPositon(String pos) {
        mPositon = pos;
    }

    public void setStyle(int style) {
        mStyle = style;
    }

    public void setSummary(String summary) {
        mSummary = summary;
    }

    @Override
    public JSONObject getJSONObject() {
        // mBookUnique has no setter, so callers must assign the public field directly before this
        // runs. The check value is built from it together with the position.
        String Uniquecheck = BookMarkChecksum.generate(mBookUnique,
                this.mPositon);
        JSONObject object = new JSONObject();
        try {
            object.put("uniquecheck", Uniquecheck);
            object.put("marksummary", StringUtil.isEmpty(mSummary)?"":mSummary); //为避免summary为null crash
            // If mPositon is null, org.json's put removes the key rather than storing a null, so
            // "markpostion" is absent from the output.
            object.put("markpostion", mPositon);
            object.put("markpercent", mPercent);
            object.put("markstyle", mStyle);
            object.put("marktime", mDate);
        } catch (JSONException e) {
        }
        // A JSONException from any put is swallowed, so the returned object holds only the keys
        // added before the failure.
        return object;
    }

}
