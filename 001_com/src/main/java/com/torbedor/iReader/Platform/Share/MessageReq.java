/*
 * Holds the fields of a share request and turns some of them into a parameter map for share
 * attribution. getAttractMap puts six keys into a TreeMap, so iteration runs alphabetically by
 * key, and empty fields are replaced by defaults so no value ends up null from those fields.
 * Subclasses add image, link and book data on top of these fields.
 */
package com.torbedor.iReader.Platform.Share;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.tools.StringUtil;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class MessageReq {
    public String mTitle;
    public String mPos;
    public String mMsgType;
    public String mSummary;
    public String mContent;
    public String mAttract;
    public boolean isHideEdit;
    public UIShareCard.ShareContentType mShareType;
    public ShareEnum mEnum;
    public String mSpeaker;

    /**
     * This constructor sets isHideEdit to true; the no-argument one leaves it false and every
     * string null.
     */
    public MessageReq(String title, String content, String summary, String pos, String type) {
        mPos = pos;
        mMsgType = type;
        mContent = content;
        mSummary = summary;
        isHideEdit = true;
        mTitle = title;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public MessageReq() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Replaces mAttract rather than adding to it; the last call wins.
     */
    public void add(String attract) {
        mAttract = attract;
    }

    public Map<String, String> getAttractMap(String user_name, String open_uid) {
        Map<String, String> attract = new TreeMap<String, String>();
        // If anything throws, the map is returned holding only the entries put before the failure.
        try {
            attract.put("user_name", user_name);
            attract.put("open_uid", open_uid);
            String msgType = mMsgType;
            String pos = mPos;
            String attr = mAttract;
            attract.put("type", StringUtil.isEmpty(msgType) ? "" : msgType);
            attract.put("pos", StringUtil.isEmpty(pos) ? "" : pos);
            // String.valueOf turns a null mEnum into "null", so way is "null" when no enum is set;
            // otherwise it is the constant's name in lower case.
            attract.put("way", String.valueOf(mEnum).toLowerCase());
            // An empty or null attr is sent as the empty JSON object string "{}".
            attract.put("attr", StringUtil.isEmpty(attr) ? new JSONObject().toString() : attr);
        } catch (Exception e) {

        }
        return attract;
    }
}
