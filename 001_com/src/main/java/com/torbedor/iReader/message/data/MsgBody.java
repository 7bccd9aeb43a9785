/*
 * Serializable page of message items, together with the lastId cursor for the next request and a
 * total count; MessageParser fills it through the setters, and the two-argument constructor leaves
 * the total count at 0.
 */
package com.torbedor.iReader.message.data;

import java.io.Serializable;
import java.util.List;

/**
 * 描述：消息列表Body
 */
public class MsgBody implements Serializable {
    private String mLastId;
    private int mTotalCount;

    private List<MsgItemData> mMsgList;

    public MsgBody() {
    }

    public MsgBody(List<MsgItemData> msgList, String lastId) {
        this.mMsgList = msgList;
        this.mLastId = lastId;
    }

    public List<MsgItemData> getMsgList() {
        return mMsgList;
    }

    public void setMsgList(List<MsgItemData> msgList) {
        this.mMsgList = msgList;
    }

    public String getLastId() {
        return mLastId;
    }

    public void setLastId(String lastId) {
        this.mLastId = lastId;
    }

    public int getTotalCount() {
        return mTotalCount;
    }

    public void setTotalCount(int totalCount) {
        this.mTotalCount = totalCount;
    }
}
