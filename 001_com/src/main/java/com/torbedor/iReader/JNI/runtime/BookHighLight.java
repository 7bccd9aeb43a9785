/*
 * Represents one highlight or note in a book. An empty remark makes it a plain underline,
 * otherwise a remark. Positions and regions say where it sits. getJSONObject serializes it, adding
 * paragraph data from the linked ParagraphIdeaBean when one is set, and the overrides derive
 * grouping, chapter and privacy from that link.
 */
package com.torbedor.iReader.JNI.runtime;

import android.graphics.Region;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.ParagraphIdeaBean;
import com.torbedor.iReader.tools.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class BookHighLight extends LocalIdeaBean {
    /** 引擎段落型标记默认颜色 **/
    public static final int DEFAULT_COLOR = 0xFFFF7200;

    public static final int TYPE_HIGHLIGHT_LINE = 0;
    public static final int TYPE_HIGHLIGHT_REMARK = 1;
    public static final int TYPE_HIGHLIGHT_ = 2;
    /** 引擎关键字划线 **/
    public static final int TYPE_ENGINE_KEYWORDS = -2;

    /** 引擎语音朗读划重点 **/
    public static final int TYPE_ENGINE_PARAGRAPH = -3;

    /** 引擎划重点 **/
    public static final int TYPE_ENGINE_SELECT = -1;

    public static final int TYPE_GRAPH_KEYWORD = -5;

    /**
     * 是否有笔记
     */
    public boolean hasRemark;

    /**
     * 起始点位置
     */
    public long positionSL;

    /**
     * 结束点位置
     */
    public long positionEL;

    /**
     * 选中区域
     */
    public Region mMarkPath;

    /**
     * 引擎标记的区域
     */
    public Region mHighLightPath;

    public int color;

    public BookHighLight() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * An empty or null remark gives TYPE_HIGHLIGHT_LINE; any other remark gives
     * TYPE_HIGHLIGHT_REMARK.
     */
    public int getType() {
        return TextUtils.isEmpty(remark) ? TYPE_HIGHLIGHT_LINE : TYPE_HIGHLIGHT_REMARK;
    }


    public static int getType(String content) {
        return TextUtils.isEmpty(content) ? TYPE_HIGHLIGHT_LINE : TYPE_HIGHLIGHT_REMARK;
    }


    @Override
    public JSONObject getJSONObject() {
        JSONObject itemObj = new JSONObject();
        try {
            itemObj.put("uniquecheck", unique);
            itemObj.put("style", 0);
            itemObj.put("color", color);
            itemObj.put("summary", StringUtil.isEmpty(summary) ? "" : summary);
            itemObj.put("color", color);
            // A remark made only of whitespace is written as an empty string.
            itemObj.put("remark", StringUtil.isBlank(remark) ? "" : remark);
            itemObj.put("positionstart", positionS);
            itemObj.put("positionend", positionE);
            itemObj.put("positionstartl", positionSL);
            itemObj.put("positionendl", positionEL);
            // A style of 0 is replaced by the current time in milliseconds; any other style is
            // written as the mark time.
            itemObj.put("marktime", style == 0 ? System.currentTimeMillis() : style);
            // Chapter and paragraph fields are written only when the note has remark text and is
            // linked to a paragraph.
            if (mIdea != null && !TextUtils.isEmpty(remark)) {
                itemObj.put("chapterId", mIdea.chapterId);
                itemObj.put("chaptername", mIdea.chapterName);
                itemObj.put("paragraphId", mIdea.paragraphId);
                itemObj.put("paragraphOffset", mIdea.paragraphOffset);
                itemObj.put("notesType", mIdea.noteType);
                itemObj.put("versionId", mIdea.versionId);
            }
        } catch (JSONException e) {
        }

        return itemObj;
    }

    @Override
    public boolean isPercent() {
        return false;
    }

    @Override
    public int getIdeaType() {
        // A line maps to 1 and a remark maps to 2.
        return getType() == TYPE_HIGHLIGHT_LINE ? 1 : 2;
    }

    // 关联数据
    public ParagraphIdeaBean mIdea;

    @Override
    public double getGroupId() {
        // Returns -1 when no paragraph is linked; getChapterId does the same.
        return mIdea != null ? mIdea.paragraphId : -1;
    }

    @Override
    public int getChapterId() {
        return mIdea != null ? mIdea.chapterId : -1;
    }


    @Override
    public boolean isPrivate() {
        // Returns private unless the note is linked to a paragraph whose noteType is 2.
        return mIdea == null || mIdea.noteType != 2 ? true : false;
    }

    @Override
    public int getUIType() {
        return 2;
    }
}
