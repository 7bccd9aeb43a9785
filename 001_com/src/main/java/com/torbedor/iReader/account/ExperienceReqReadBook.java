/*
 * Holds one book's identity and the list of its reading sessions, each an open and a close time,
 * and converts that record to and from JSON. json2Obj and obj2Json use the same keys, bookId,
 * bookName, fileType, endFlag and readActions with openDate and closeDate per entry, so a record
 * written by one can be read back by the other. addReadAction, json2Obj and obj2Json are
 * synchronized on the instance.
 */
package com.torbedor.iReader.account;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class ExperienceReqReadBook implements Serializable {

    private static final long serialVersionUID = 4852494032797209376L;
    public String mBookId;
    public String mFileType;
    public String mEndFlag;
    public String mBookName;
    public ArrayList<ExperienceReqReadAction> mActions = new ArrayList<>();

    public ExperienceReqReadBook() {
    }

    public ExperienceReqReadBook(String bookID, String bookName, String fileType, String endTag) {
        this();
        mBookId = bookID;
        mBookName = bookName;
        mFileType = fileType;
        mEndFlag = endTag;
    }

    /**
     * Appends one session with the times stored as given, with no check that the end follows the
     * start.
     */
    public synchronized void addReadAction(long startDate, long endDate) {
        ExperienceReqReadAction readAction = new ExperienceReqReadAction();
        readAction.mReadOpenDate = startDate;
        readAction.mReadCloseDate = endDate;
        mActions.add(readAction);
    }

    /**
     * Appends every entry of the given list, keeping the same action objects.
     */
    public void addReadActions(ArrayList<ExperienceReqReadAction> actions) {
        mActions.addAll(actions);
    }

    /**
     * Returns false for a null argument or when parsing throws. Missing string keys fall back to
     * empty text, and endFlag falls back to "0".
     */
    public synchronized boolean json2Obj(JSONObject json) {
        if (json == null)
            return false;
        try {
            mBookId = json.optString("bookId", "");

            mBookName = json.optString("bookName", "");
            mFileType = json.optString("fileType", "");
            mEndFlag = json.optString("endFlag", "0");

            // The list is replaced, not appended to, so actions added earlier are dropped. If
            // readActions is missing, getJSONArray throws and the method returns false, with the
            // fields above already overwritten and the list left empty.
            mActions = new ArrayList<>();
            JSONArray jsonArray = json.getJSONArray("readActions");
            int count = jsonArray == null ? 0 : jsonArray.length();
            for (int i = 0; i < count; i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                ExperienceReqReadAction readAction = new ExperienceReqReadAction();
                // A session missing either time gets 0 for it.
                readAction.mReadOpenDate = obj.optLong("openDate", 0);
                readAction.mReadCloseDate = obj.optLong("closeDate", 0);
                mActions.add(readAction);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public synchronized JSONObject obj2Json() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("bookId", mBookId);
            json.put("bookName", mBookName);
            json.put("fileType", mFileType);
            json.put("endFlag", mEndFlag);

            JSONArray actionArray = new JSONArray();
            // A null list is written as an empty readActions array.
            int count = mActions == null ? 0 : mActions.size();
            for (int i = 0; i < count; i++) {
                ExperienceReqReadAction action = mActions.get(i);
                JSONObject obj = new JSONObject();
                obj.put("openDate", action.mReadOpenDate);
                obj.put("closeDate", action.mReadCloseDate);
                actionArray.put(obj);
            }
            json.put("readActions", actionArray);
        } catch (Exception e) {
            // Any failure while building gives null rather than a partly filled object.
            json = null;
        }

        return json;
    }
}
