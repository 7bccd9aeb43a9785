/*
 * Builds a topic idea from a server JSON string and exposes it through BaseIdea's getters. Many
 * getters return fields filled by fromJson, and several return constants. fromJson copies the
 * like, author and VIP state into the nested AvatarFrame, so the frame holds its own snapshot of
 * those values. AvatarFrame can write that snapshot to a string with toJson and load it back with
 * updateFrom. The round trip keeps the url, like, author, VIP and level values but not
 * userVipStatus.
 */
package com.torbedor.iReader.idea.bean;

import android.text.Spanned;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicIdea extends BaseIdea {
    public int        startPos;
    public int        endPos;
    /** The book that the idea belongs to, as stored in the server idea table. */
    public int        ideaType;
    /** The chapter that the idea belongs to, as stored in the server idea table. */
    public int        sortOrder;
    public double     groupId;
    public boolean    percent;
    public String     remark;
    public Spanned    remarkFormat;
    public String     nickName;   // 用户昵称
    public String     userId;
    public String     unique;
    public String     userIcon;
    /**
     * 楼层
     */
    public int        floor;
    public AvatarFrame avatarFrame;

    public TopicIdea() {
        super();
        // The frame is allocated here, so fromJson and getUserAvatarUrl can use it without a null
        // check.
        avatarFrame = new AvatarFrame();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * A malformed string throws JSONException from the JSONObject constructor. Absent keys do not
     * fail: optString falls back to the empty string and optInt to zero.
     */
    public static TopicIdea fromJson(String json) throws JSONException {

        JSONObject jsonObject = new JSONObject(json);
        TopicIdea idea = new TopicIdea();
        idea.topic_id = jsonObject.optString("topic_id");
        idea.remark = jsonObject.optString("content");
        idea.nickName = jsonObject.optString("nick_name");
        idea.userId = jsonObject.optString("user");
        idea.circle_id = jsonObject.optString("circle_id");
        idea.unique = jsonObject.optString("uniq_check");
        idea.userIcon = jsonObject.optString("avatar");
        idea.floor = jsonObject.optInt("floor");

        idea.likeNum = jsonObject.optInt("like_num");
        // Flags arrive as integers and only the value 1 counts as true, so 0, 2 or a missing key
        // all give false.
        idea.liked = jsonObject.optInt("liked") == 1;
        idea.isAuthor = jsonObject.optInt("is_author") == 1;
        // Both avatarFrame and user_info are optional nested objects. When they are absent, the
        // frame url keeps its empty default and the VIP fields keep whatever BaseIdea set.
        JSONObject frameObject = jsonObject.optJSONObject("avatarFrame");
        if (frameObject != null) {
            idea.avatarFrame.url = frameObject.optString("icon");
        }
        JSONObject vipObject = jsonObject.optJSONObject("user_info");
        if (vipObject != null) {
            idea.is_vip = vipObject.optInt("is_vip") == 1;
            idea.level = vipObject.optInt("level");
            idea.userVipStatus = vipObject.optString("userVipStatus");
        }
        // These copies run after both nested objects are read, so the frame mirrors the final
        // like, author and VIP values; moving them earlier would copy VIP values before user_info
        // is read.
        idea.avatarFrame.liked = idea.liked;
        idea.avatarFrame.likeNum = idea.likeNum;
        idea.avatarFrame.isAuthor = idea.isAuthor;
        idea.avatarFrame.isVip = idea.is_vip;
        idea.avatarFrame.level = idea.level;
        idea.avatarFrame.userVipStatus = idea.userVipStatus;

        return idea;
    }

    @Override
    public String getId() {
        // The topic id also serves as this idea's id.
        return topic_id;
    }

    @Override
    public String getNickName() {
        return nickName;
    }


    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public boolean isOrthersIdea() {
        return true;
    }

    @Override
    public String getUnique() {
        return unique;
    }

    @Override
    public String getRemark() {
        return remark;
    }

    @Override
    public Spanned getRemarkFormat() {
        return remarkFormat;
    }

    /**
     * These getters answer with constants: not percent-based, type 0, time 0 and not private, for
     * every topic idea.
     */
    @Override
    public boolean isPercent() {
        return false;
    }

    @Override
    public int getIdeaType() {
        return 0;
    }

    @Override
    public long getIdeaTime() {
        return 0;
    }

    @Override
    public boolean isPrivate() {
        return false;
    }

    @Override
    public String getUserIcon() {
        return userIcon;
    }

    @Override
    public String getSummary() {
        // Returns the empty string, never null.
        return "";
    }

    @Override
    public String getUserAvatarUrl() {
        // Comes from the frame url, not userIcon, so it is empty unless the JSON had an
        // avatarFrame icon or the frame was updated later.
        return avatarFrame.url;
    }

    @Override
    public int getFloor() {
        return floor;
    }

    @Override
    public double getGroupId() {
        return groupId;
    }

    /**
     * An inner, not static, class: each frame needs an enclosing TopicIdea, and updateFrom writes
     * through that idea's avatarFrame field.
     */
    public class AvatarFrame {
        public static final String KEY_AVATAR_FRAME_URL = "avatarFrameUrl";
        public boolean liked;
        public boolean isAuthor;
        public int     likeNum;
        public boolean isVip;
        public int     level;
        public String  userVipStatus;
        /**
         * Starts as the empty string rather than null, so reading url needs no null check even
         * when the JSON had no frame.
         */
        public String  url = "";

        public AvatarFrame() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        /**
         * Booleans are written as JSON booleans, not the 0/1 integers fromJson reads, so the
         * output fits updateFrom rather than fromJson. On a JSONException the method logs and
         * returns the empty string, which updateFrom treats as a reset.
         */
        public String toJson() {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(KEY_AVATAR_FRAME_URL, url);

                jsonObject.put("like_num", likeNum);
                jsonObject.put("liked", liked);
                jsonObject.put("is_author", isAuthor);
                jsonObject.put("is_vip", isVip);
                jsonObject.put("level", level);
                jsonObject.put("userVipStatus", userVipStatus);
                return jsonObject.toString();

            } catch (JSONException e) {
                LOG.e(e);
                return "";
            }
        }

        /**
         * Null or empty data resets url, liked, isAuthor and likeNum but leaves isVip, level and
         * userVipStatus untouched. userVipStatus is never read back, even from valid data.
         */
        public void updateFrom(String data) {
            if (TextUtils.isEmpty(data)) {
                avatarFrame.url = "";
                avatarFrame.liked = false;
                avatarFrame.isAuthor = false;
                avatarFrame.likeNum = 0;
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    avatarFrame.url = jsonObject.optString(KEY_AVATAR_FRAME_URL, "");

                    avatarFrame.liked = jsonObject.optBoolean("liked");
                    avatarFrame.isAuthor = jsonObject.optBoolean("is_author");
                    avatarFrame.likeNum = jsonObject.optInt("like_num");
                    avatarFrame.isVip = jsonObject.optBoolean("is_vip");
                    avatarFrame.level = jsonObject.optInt("level");
                } catch (JSONException e) {
                    // Malformed data fails in the JSONObject constructor before any field is
                    // assigned, so only the url is cleared.
                    avatarFrame.url = "";
                    LOG.e(e);
                }
            }
        }
    }
}
