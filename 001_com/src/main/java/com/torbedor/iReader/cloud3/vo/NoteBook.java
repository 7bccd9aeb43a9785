/*
 * Holds one cloud book's note summary, filled by parser from a JSON object whose keys match the
 * bookbase written by CloudBookListRequest, plus noteScaleNum.
 */
package com.torbedor.iReader.cloud3.vo;

import com.android.internal.util.Predicate;

import java.io.Serializable;

import org.json.JSONObject;

public class NoteBook implements Serializable {
    public String mBookName;
    private static final long serialVersionUID = 8707005039306084667L;
    public int mBookType;//书籍类型
    public String mReadpostion;//阅读位置
    public float mReadpercent;//阅读进度
    public boolean mEdit = false;//是否是选择可编辑状态
    public String mUnique;//云端唯一标示
    public long mLastUpdateTime;//最后更新时间
    public int mNotenums;//普通笔记数量
    public int mScaleNotenums;//想法数量
    public int mTotalNoteNum;//所有笔记数
    public int mMarknums;//书签数量


    public NoteBook() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public void parser(JSONObject json) {
        try {
            mBookName = json.optString("name", "");
            mBookType = json.optInt("type", 0);
            mReadpostion = json.optString("readpostion", "");
            // The percent is read as a string and then parsed; an unparseable value throws, and
            // the catch then skips every field after it, leaving those fields unchanged.
            mReadpercent = Float.parseFloat(json.optString("readpercent", "0.0"));
            mUnique = json.optString("bookid", "");
            mLastUpdateTime = json.optLong("updatetime", 0);
            mNotenums = json.optInt("notenum", 0);
            //想法数量
            mScaleNotenums = json.optInt("noteScaleNum", 0);
            // The total is regular notes plus ideas, so 3 and 2 give 5.
            mTotalNoteNum = mNotenums + mScaleNotenums;
            mMarknums = json.optInt("marknum", 0);
        } catch (Exception e) {
        }
    }
}
