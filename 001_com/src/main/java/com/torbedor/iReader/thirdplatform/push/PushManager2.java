package com.torbedor.iReader.thirdplatform.push;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Message-centre unread counts: the total shown as the red point, a count and a last read time per
 * message type, all kept in SPHelper. A new total is published to the "me" badge (message 910031).
 */
public class PushManager2 {
    private static final String KEY_UNREAD = "msg_center_unread_num";
    private static final String KEY_UNREAD_TYPE = "msg_center_unread_num_";
    private static final String KEY_READ_TIME = "msg_center_read_time_";
    private static final PushManager2 INSTANCE = new PushManager2();

    public static PushManager2 getInstance() {
        return INSTANCE;
    }

    /** Publishes the stored total, so the badges show it from the start. */
    public void init() {
        onResult(getUnreadNum());
    }

    public void refresh() {
        requestMsgNum();
    }

    public void requestMsgNum() {
        requestUnreadNum(URL.URL_GET_MSG_NUM_NEW);
    }

    /** A pushed count was already added to the total: publish it. */
    public void pullUnreadNum() {
        onResult(getUnreadNum());
    }

    /** Body: "num" the total, and per type an object with its own "num". */
    public void requestUnreadNum(String url) {
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequestTask task, int eventType, Object data) {
                if (eventType != 5) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject((String) data);
                    if (json.optInt("code", -1) != 0) {
                        return;
                    }
                    JSONObject body = json.optJSONObject("body");
                    if (body == null) {
                        return;
                    }
                    int total = 0;
                    Iterator<String> keys = body.keys();
                    while (keys.hasNext()) {
                        String type = keys.next();
                        JSONObject item = body.optJSONObject(type);
                        if (item != null) {
                            int num = item.optInt("num", 0);
                            SPHelper.getInstance().setInt(KEY_UNREAD_TYPE + type, num);
                            total += num;
                        }
                    }
                    onResult(body.optInt("num", total));
                } catch (Exception e) {
                    LOG.E("PushManager2", "unread num: " + e.getMessage());
                }
            }
        });
        channel.getUrlString(URL.appendURLParam(url));
    }

    /** A long-connection message for the message centre: its "num" (1 if absent) is added. */
    public void onReceiveMessage(String data) {
        try {
            JSONObject json = new JSONObject(data);
            int num = json.optInt("num", 1);
            String type = json.optString("type", "");
            if (type.length() > 0) {
                SPHelper.getInstance().setInt(KEY_UNREAD_TYPE + type, getUnreadCount(type) + num);
            }
            onResult(getUnreadNum() + num);
        } catch (Exception e) {
            LOG.E("PushManager2", "message: " + e.getMessage());
        }
    }

    /** Stores the new total and refreshes the badges. */
    public void onResult(int num) {
        setUnreadNum(num);
        LauncherBadge.getInstance().setBadgeNum(Math.max(0, num));
        APP.sendMessage(910031, null);
    }

    public int getUnreadNum() {
        return SPHelper.getInstance().getInt(KEY_UNREAD, 0);
    }

    public void setUnreadNum(int num) {
        SPHelper.getInstance().setInt(KEY_UNREAD, Math.max(0, num));
    }

    public int getUnreadCount() {
        return getUnreadNum();
    }

    public void setUnreadCount(int num) {
        setUnreadNum(num);
    }

    public void saveMsgNum(int num) {
        setUnreadNum(num);
    }

    public boolean isShowRedPoint() {
        return getUnreadNum() > 0;
    }

    public int getUnreadCount(String type) {
        return SPHelper.getInstance().getInt(KEY_UNREAD_TYPE + type, 0);
    }

    /** Sets one type's count; the total moves by the same difference. */
    public void setUnreadCount(int num, String type) {
        int old = getUnreadCount(type);
        SPHelper.getInstance().setInt(KEY_UNREAD_TYPE + type, num);
        setUnreadNum(getUnreadNum() - (old - num));
    }

    public long getNewCount(String type) {
        return getUnreadCount(type);
    }

    public int getNewMsgCount(String type) {
        return getUnreadCount(type);
    }

    public long getLastReadTime(String type) {
        return SPHelper.getInstance().getLong(KEY_READ_TIME + type, 0L);
    }

    /** Keeps the latest read time of the type; an older one is ignored. */
    public void updateReadTime(long time, String type) {
        if (time > getLastReadTime(type)) {
            SPHelper.getInstance().setLong(KEY_READ_TIME + type, time);
        }
    }
}
