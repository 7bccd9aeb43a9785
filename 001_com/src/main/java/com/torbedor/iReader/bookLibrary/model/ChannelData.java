/*
 * Holds one user's channel configuration as the server delivers it and as the local database
 * stores it. The my, more, activity and ext1 channel lists and the nav list are kept as raw JSON
 * strings, next to a preference key and timestamps in seconds. These timestamps let the merge
 * logic decide which copy is newer.
 */
package com.torbedor.iReader.bookLibrary.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;

/**
 * 对应服务器下发json格式数据
 */
public class ChannelData {
    public static final String KEY_MY_CHANNEL = "myChannel";
    public static final String KEY_MORE_CHANNEL = "moreChannel";
    public static final String KEY_ACTIVITY = "activity";
    public static final String KEY_EXT1 = "ext1";
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_TIME = "time";
    public static final String KEY_PREFERENCE_KEY = "preferenceKey";
    public static final String KEY_LAST_SUPPORT_VERSION = "lastSupportVersion";
    public static final String KEY_NAV_LIST = "navList";
    /**
     * Each list field is a JSON array string that ChannelManager2.parseChannelList turns into
     * Channel objects, and that toJsonString writes back after merging or reordering.
     */
    public String myChannels;
    public String moreChannels;
    public String activityChannels;
    public String ext1Channels;
    public String preferenceKey;
    public String navList;
    /**
     * Set to the current epoch seconds just before an upload, whereas time is compared with the
     * local clock in seconds to decide whether that clock can be used.
     */
    public long timestamp;
    public long time;
    public long lastUpdateTime;

    /**
     * fastjson maps the "channel_ids" JSON key onto this list.
     */
    public static class ChannelIds {
        @JSONField(name = "channel_ids")
        public ArrayList<String> channelIds;
    }

    /**
     * Passed as the type argument to parseChannelList and toJsonString, so each list is parsed and
     * serialised as its own kind.
     */
    public static final int TYPE_MY_CHANNEL = 0;//服务器端json字符串类型
    public static final int TYPE_MORE_CHANNEL = 1;
    public static final int TYPE_ACTIVITY = 2;
}
