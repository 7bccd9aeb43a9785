/*
 * Turns message-center JSON responses into ResultBean objects. Every method reads code, which
 * defaults to -1 when absent, and throws JSONCodeException for any code other than 0, so callers
 * only receive successful envelopes. parseResult keeps only code and msg. parseMessageList builds
 * one MsgItemData per element of body.data, with optional ext details and the next page's lastId,
 * and parseGroupList turns each element of the body array into a group row. Malformed JSON
 * surfaces as JSONException from the JSONObject constructor.
 */
package com.torbedor.iReader.message.data;

import com.torbedor.iReader.exception.JSONCodeException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 备注：消息中心 Parser
 */
public class MessageParser {

    public static ResultBean<Object> parseResult(String response) throws JSONException, JSONCodeException {
        ResultBean<Object> resultBean = new ResultBean<>();
        JSONObject jsonObject = new JSONObject(response);
        resultBean.code = jsonObject.optInt("code", -1);
        resultBean.msg = jsonObject.optString("msg");
        // Here the exception carries the raw msg, whereas the list parsers prefix it with the
        // code.
        if (resultBean.code != 0) {
            throw new JSONCodeException(resultBean.code, resultBean.msg);
        }
        return resultBean;
    }

    /**
     * 解析消息列表
     */
    public static ResultBean<MsgBody> parseMessageList(String response) throws JSONException, JSONCodeException {
        ResultBean<MsgBody> resultBean = new ResultBean<>();
        JSONObject jsonObject = new JSONObject(response);
        resultBean.code = jsonObject.optInt("code", -1);
        MsgBody body = new MsgBody();
        if (resultBean.code != 0) {
            resultBean.msg = jsonObject.optString("msg");
            throw new JSONCodeException(resultBean.code, "code:" + resultBean.code + " msg:" + resultBean.msg);
        }
        // Expects body to be an object holding a data array; an empty array gives an empty list
        // with no error.
        JSONObject data = jsonObject.optJSONObject("body");
        JSONArray msgList = data.optJSONArray("data");
        List<MsgItemData> msgItemDataList = new ArrayList<>();
        for (int i = 0; i < msgList.length(); i++) {
            JSONObject jsonMsg = msgList.optJSONObject(i);
            MsgItemData msg = new MsgItemData();
            msg.setId(jsonMsg.optString("id"));
            msg.setTitle(jsonMsg.optString("title"));
            msg.setContent(jsonMsg.optString("content"));
            msg.setIcon(jsonMsg.optString("icon"));
            msg.setUrl(jsonMsg.optString("url"));
            msg.setSource(jsonMsg.optString("source"));
            // optString and optInt return an empty string or 0 for an absent key, so an item
            // without isRead reads as unread.
            msg.setIsRead(jsonMsg.optInt("isRead"));
            msg.setPublishTime(jsonMsg.optString("publishTime"));
            msg.setType(jsonMsg.optString("type"));
            msg.setStyle(jsonMsg.optString("style"));

            //解析ext字段
            JSONObject extJsonObject = jsonMsg.optJSONObject("ext");
            // Items without an ext object get no ext set; inside ext every absent string becomes
            // empty and isAuthor becomes false.
            if (extJsonObject != null) {
                MsgItemData.MsgExt ext = new MsgItemData.MsgExt();

                //书籍 消息中心使用字段
                ext.bookId = extJsonObject.optString("bookId");
                ext.bookName = extJsonObject.optString("bookName");

                //书评关注 点赞 回复 消息中心使用字段
                JSONArray avatarJsonArray = extJsonObject.optJSONArray("avatarList");
                // avatarList stays unset when the key is absent, which differs from the empty list
                // produced when the array is present but empty.
                if (avatarJsonArray != null) {
                    ext.avatarList = new ArrayList<>();
                    int length = avatarJsonArray.length();
                    for (int j = 0; j < length; j++) {
                        String item = avatarJsonArray.optString(j);
                        ext.avatarList.add(item);
                    }
                }
                ext.avatar = extJsonObject.optString("avatar");

                //作者广场 消息中心使用字段
                ext.picUrl = extJsonObject.optString("picUrl");
                //后缀文案
                ext.suffix = extJsonObject.optString("suffix");
                //前缀文案
                ext.prefix = extJsonObject.optString("prefix");


                // 订阅消息
                ext.source = extJsonObject.optString("source");
                ext.nick = extJsonObject.optString("nick");

                //作者动态
                ext.authorName = extJsonObject.optString("authorName");
                ext.bannerUrl = extJsonObject.optString("bannerUrl");
                ext.isAuthor = extJsonObject.optBoolean("isAuthor");
                msg.setExt(ext);
            }

            msgItemDataList.add(msg);
        }

        body.setMsgList(msgItemDataList);
        // lastId is the cursor that fetchGroupMessages sends to request the next page.
        body.setLastId(data.optString("lastId"));
        // The total count is the constant 10 here, not a value read from the response.
        body.setTotalCount(10);
        resultBean.body = body;
        return resultBean;
    }

    public static ResultBean<MsgBody> parseGroupList(String response) throws JSONException, JSONCodeException {
        ResultBean<MsgBody> resultBean = new ResultBean<>();
        JSONObject jsonObject = new JSONObject(response);
        resultBean.code = jsonObject.optInt("code", -1);
        MsgBody body = new MsgBody();
        if (resultBean.code != 0) {
            resultBean.msg = jsonObject.optString("msg");
            throw new JSONCodeException(resultBean.code, "code:" + resultBean.code + " msg:" + resultBean.msg);
        }
        // Unlike the message list, body here is the array of groups itself, with no lastId.
        JSONArray groups = jsonObject.optJSONArray("body");
        List<MsgItemData> msgItemDataList = new ArrayList<>();
        for (int i = 0; i < groups.length(); i++) {
            JSONObject jsonGroupItem = groups.optJSONObject(i);
            String title = jsonGroupItem.optString("title");
            MsgItemData data = new MsgItemData();
            // group_name becomes the row title, group_type its type, and the group's title field
            // its content text.
            data.setTitle(jsonGroupItem.optString("group_name"));
            data.setType(jsonGroupItem.optString("group_type"));
            data.setIcon(jsonGroupItem.optString("icon"));
            String timestamp = jsonGroupItem.optString("timestamp");
            data.setPublishTime(timestamp);
            data.setContent(title);
            // Example: timestamp "0" marks the group read (isRead 1), while "12345", or the empty
            // string returned for an absent key, marks it unread.
            if ("0".equals(timestamp)) {
                data.setIsRead(1);
            } else {
                data.setIsRead(0);
            }
            // Each group row gets the fixed style msg_group, and the body gets an empty lastId, so
            // no next-page cursor is offered.
            data.setStyle("msg_group");
            msgItemDataList.add(data);
        }
        body.setMsgList(msgItemDataList);
        body.setLastId("");
        resultBean.body = body;
        return resultBean;
    }

}
