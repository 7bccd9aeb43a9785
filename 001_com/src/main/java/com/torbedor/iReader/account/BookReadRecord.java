/*
 * Holds one book's identity and its list of reading sessions, each an open and close time, and
 * converts them to and from JSON using key names from ReadStatConfig. Feeding toJson's output back
 * to parseJson restores the same fields and sessions in the same order. addAction, parseJson and
 * toJson synchronize on the instance; addActions does not. The class is Serializable, with a fixed
 * serialVersionUID.
 */
package com.torbedor.iReader.account;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class BookReadRecord implements Serializable
{
    /**
     * Fixed so that serialized records keep matching this class as long as its fields stay
     * compatible.
     */
    private static final long serialVersionUID = 4852494032797209376L;
    
    // 图书id
    public String bookId;
    // 图书名
    public String bookName;
    // 文件类型
    public String fileType;
    // 结束标志
    public String endFlag;
    // 本书所有阅读动作
    public ArrayList<ReadAction> actions = new ArrayList<>();
    
    public BookReadRecord()
    {
    }
    
    public BookReadRecord(String bookId, String bookName, String fileType, String endFlag)
    {
        this();
        this.bookId = bookId;
        this.bookName = bookName;
        this.fileType = fileType;
        this.endFlag = endFlag;
    }
    
    /**
     * Appends one session at the end, so list order follows call order, and toJson keeps that
     * order.
     */
    public synchronized void addAction(long openTime, long closeTime)
    {
        ReadAction action = new ReadAction();
        action.openTime = openTime;
        action.closeTime = closeTime;
        actions.add(action);
    }
    
    /**
     * Appends every element of the given list; passing null makes addAll throw
     * NullPointerException.
     */
    public void addActions(ArrayList<ReadAction> actions)
    {
        this.actions.addAll(actions);
    }
    
    /**
     * A null input returns false and changes nothing. Fields are overwritten before readActions is
     * read, so a missing array (getJSONArray throws) returns false with the new fields and an
     * empty list already in place. Example: {"bookId":"7"} leaves bookId "7", no actions, and
     * returns false.
     */
    public synchronized boolean parseJson(JSONObject json)
    {
        if (json == null) return false;
        try
        {
            bookId = json.optString(ReadStatConfig.KEY_BOOK_ID, "");
            bookName = json.optString(ReadStatConfig.KEY_BOOK_NAME, "");
            fileType = json.optString(ReadStatConfig.KEY_FILE_TYPE, "");
            // endFlag defaults to "0", while the other text fields default to "".
            endFlag = json.optString(ReadStatConfig.KEY_END_FLAG, "0");
            actions = new ArrayList<>();
            JSONArray jsonActions = json.getJSONArray(ReadStatConfig.KEY_READ_ACTIONS);
            int count = jsonActions == null ? 0 : jsonActions.length();
            for (int i = 0; i < count; i++)
            {
                JSONObject jsonObj = jsonActions.getJSONObject(i);
                ReadAction action = new ReadAction();
                // A session missing either time gets 0 for that time instead of failing the whole
                // parse.
                action.openTime = jsonObj.optLong(ReadStatConfig.KEY_OPEN_DATE, 0);
                action.closeTime = jsonObj.optLong(ReadStatConfig.KEY_CLOSE_DATE, 0);
                actions.add(action);
            }
        }
        catch (Exception e)
        {
            return false;
        }
        return true;
    }
    
    /**
     * Returns null if building the JSON throws; a null action list is written as an empty array.
     */
    public synchronized JSONObject toJson()
    {
        JSONObject jsonBook = null;
        try
        {
            jsonBook = new JSONObject();
            jsonBook.put(ReadStatConfig.KEY_BOOK_ID, bookId);
            jsonBook.put(ReadStatConfig.KEY_BOOK_NAME, bookName);
            jsonBook.put(ReadStatConfig.KEY_FILE_TYPE, fileType);
            jsonBook.put(ReadStatConfig.KEY_END_FLAG, endFlag);
            
            JSONArray jsonActions = new JSONArray();
            int count = actions == null ? 0 : actions.size();
            for (int i = 0; i < count; i++)
            {
                ReadAction action = actions.get(i);
                JSONObject jsonObj = new JSONObject();
                jsonObj.put(ReadStatConfig.KEY_OPEN_DATE, action.openTime);
                jsonObj.put(ReadStatConfig.KEY_CLOSE_DATE, action.closeTime);
                jsonActions.put(jsonObj);
            }
            jsonBook.put(ReadStatConfig.KEY_READ_ACTIONS, jsonActions);
        }
        catch (Exception e)
        {
            return null;
        }
        return jsonBook;
    }
}
