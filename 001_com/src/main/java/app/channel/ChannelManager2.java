/*
 * Fetches the channel navigation and uploads the user's channel order over HTTP, and converts
 * between channel JSON text and Channel objects. getInstance hands out one lazily created
 * instance, and that instance keeps no fields. Replies to both requests reach the caller through
 * the supplied HttpEventListener, and parseUserChannel turns such a reply into ChannelData. The
 * static parse helpers and toJsonString read and write the same JSON keys. In both directions
 * sortIndex is handled only when order is 2, so a list round-trips intact only if both calls use
 * the same order.
 */
package app.channel;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookLibrary.model.ChannelData;
import com.torbedor.iReader.bookLibrary.model.Channel;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelManager2 {
    /**
     * The nested holder class is loaded only on the first call, so INSTANCE is built then, once,
     * under the JVM's class-initialisation locking.
     */
    public static ChannelManager2 getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private static final ChannelManager2 INSTANCE = new ChannelManager2();

        private InstanceHolder() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }
    }

    private ChannelManager2() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * The reply is delivered only to listener. deleteNavId is appended raw after the common URL
     * parameters, and a null or empty id leaves the URL unchanged.
     */
    public void fetchChannelNav(HttpEventListener listener, String deleteNavId) {
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.prepare();
        httpChannel.setListener(listener);
        String url = URL.appendURLParam(URL.URL_CHANNEL_NAV);
        if (!TextUtils.isEmpty(deleteNavId)) {
            url += deleteNavId;
        }
        httpChannel.get(url);
        LOG.I("channel", "fetch_url " + url);

    }

    /**
     * The ids come from the stored myChannels JSON. For example, [{"id":"a"},{"id":"b"}] is posted
     * as channel_list ["a","b"]. A null channelData posts an empty array with the current time as
     * timestamp.
     */
    public void saveUserChannels(ChannelData channelData, HttpEventListener listener) {
        ArrayMap<String, String> map = new ArrayMap<>();
        ArrayList<Channel> channelList =
                channelData == null ? null : parseChannelList(channelData.myChannels, 0);
        int count = channelList == null ? 0 : channelList.size();

        JSONArray idArray = new JSONArray();
        for (int i = 0; i < count; i++) {
            idArray.put(channelList.get(i).id);
        }
        map.put(PostKeys.channelListKey, idArray.toString());
        LOG.I("postChannelList", "idList:  " + idArray.toString());
        long s = channelData == null ? System.currentTimeMillis() : channelData.timestamp;
        map.put(PostKeys.timestampKey, String.valueOf(s));


        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setListener(listener);
        try {
            // The parameters are sorted before encoding. If UTF-8 encoding fails, the error is
            // only logged and no request is sent.
            byte[] obj = Util.getSortedParamStr(map).getBytes("UTF-8");
            httpChannel.postBytes (URL.appendURLParam(URL.URL_SAVE_USER_CHANNEL_NAV), obj);
        } catch (UnsupportedEncodingException e1) {
            LOG.E("log", e1.getMessage());
        }
    }

    /**
     * 解析并提取用户频道
     */
    public ChannelData parseUserChannel(String result){

        // The result is null for invalid JSON, or for a code other than 0, with a missing code
        // read as -1. navList comes from the top-level object, not from body. lastUpdateTime is
        // filled from the lastSupportVersion key.
        try {
            JSONObject jObj = new JSONObject(result);
            int code = jObj.optInt("code", -1);
            ChannelData channelData = null;
            if (code == 0) {
                channelData = new ChannelData();
                JSONObject bodyObj = jObj.optJSONObject("body");
                channelData.myChannels = bodyObj.optString("myChannel");
                channelData.moreChannels = bodyObj.optString("moreChannel");
                channelData.activityChannels = bodyObj.optString("activity");
                channelData.preferenceKey = bodyObj.optString("preferenceKey");
                channelData.timestamp = bodyObj.optLong("timestamp");
                channelData.time = bodyObj.optLong("time");
                channelData.lastUpdateTime = bodyObj.optLong("lastSupportVersion");
                channelData.navList = jObj.optString("navList");
            }
            return channelData;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * The result is never null. Null or empty text gives an empty list. Malformed JSON keeps the
     * channels parsed before the failure. Entries with id ch_readClub or 2X2X are skipped.
     */
    public static ArrayList<Channel> parseChannelList(String jsonArrayStr, int order) {
        final ArrayList<Channel> list = new ArrayList<>();
        try {
            if (!TextUtils.isEmpty(jsonArrayStr)) {
                JSONArray jsonArray = new JSONArray(jsonArrayStr);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    Channel channel = parseChannel(jsonObject, order);
                    if(channel!=null && !"ch_readClub".equals(channel.id) && !"2X2X".equals(channel.id)){
                        list.add(channel);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Missing keys fall back to the optX defaults: an empty string, false or 0. sortIndex is read,
     * defaulting to -1, only for order 2; otherwise it keeps Channel's own default.
     */
    public static Channel parseChannel(JSONObject jsonObject, int order) {
        Channel tempChannel = new Channel();
        tempChannel.id = jsonObject.optString("id");
        tempChannel.name = jsonObject.optString("name");
        tempChannel.url = jsonObject.optString("url");

        tempChannel.isEditable = jsonObject.optBoolean("isEdit");
        tempChannel.showNewIcon = jsonObject.optBoolean("showNewIcon", false);
        if (order == 2) {
            tempChannel.sortIndex = jsonObject.optInt("sortIndex", -1);
        }
        tempChannel.preference = jsonObject.optInt("preferenceKey");
        tempChannel.isNative = jsonObject.optBoolean("isNative");
        tempChannel.pic = jsonObject.optString("pic");
        tempChannel.ext = jsonObject.optString("ext");
        return tempChannel;
    }

    /**
     * Empty text or "[]" returns an empty list without parsing. Any fastjson failure is logged,
     * and an empty list is returned. Otherwise the parsed ids are copied into a fresh list.
     */
    public static ArrayList<String>parseIdList(String jsonString) {
        final ArrayList<String>channelIds = new ArrayList<>();
        if (TextUtils.isEmpty(jsonString) || "[]".equals(jsonString)) {
            return channelIds;
        }
        ChannelData.ChannelIds ids = null;
        try {
            ids = JSON.parseObject(jsonString, ChannelData.ChannelIds.class);
        } catch (Throwable e) {
            LOG.E("log", e.getMessage());
            LOG.I("fetch_url", e.toString());
        }

        if (ids != null && ids.channelIds != null) {
            for (int i = 0; i < ids.channelIds.size(); i++) {
                channelIds.add(ids.channelIds.get(i));
            }
        }
        return channelIds;
    }

    /**
     * This writes the same keys parseChannel reads. A null list gives "[]". If a JSONException
     * occurs, only the objects completed before it are in the output.
     */
    public static String toJsonString(ArrayList<Channel> channels, int order) {
        JSONArray jsonArray = new JSONArray();
        int count = channels == null ? 0 : channels.size();
        try {
            for (int i = 0; i < count; i++) {
                JSONObject jsonObj = new JSONObject();
                Channel c = channels.get(i);
                jsonObj.put("id", c.id);

                jsonObj.put("isEdit", c.isEditable);
                jsonObj.put("showNewIcon", c.showNewIcon);
                jsonObj.put("url", c.url);
                jsonObj.put("name", c.name);
                if (order == 2) {
                    jsonObj.put("sortIndex", c.sortIndex);
                }
                jsonObj.put("preferenceKey", c.preference);
                jsonObj.put("isNative", c.isNative);

                jsonObj.put("pic", c.pic);
                jsonObj.put("ext", c.ext);
                jsonArray.put(jsonObj);
            }
        } catch (JSONException e) {
            LOG.E("log", e.getMessage());
        }
        return jsonArray.toString();
    }

    /**
     * The output is readable log text, not valid JSON. For example, ["a","b"] gives navList:
     * {\nchannel_ids: ["a","b"]}, and a null or empty list gives empty brackets.
     */
    public static String describeNavList(ArrayList<String> idList) {
        StringBuilder tempSb = new StringBuilder();
        tempSb.append("navList: {\n");
        tempSb.append("channel_ids: [");
        int size = idList == null ? 0 : idList.size();
        for (int i = 0; i < size; i++) {
            tempSb.append("\"").append(idList.get(i)).append("\"");
            if (i != size - 1) {
                tempSb.append(",");
            }
        }
        tempSb.append("]}");
        return tempSb.toString();
    }

    /**
     * These are the form field names saveUserChannels posts.
     */
    public class PostKeys {
        static final String channelListKey = "channel_list";
        static final String timestampKey = "timestamp";

        public PostKeys() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }
    }
}
