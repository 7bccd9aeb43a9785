/*
 * Copies seven string fields out of one JSON object. optString turns missing keys into "" and
 * numbers into text, so a numeric "Version" of 1.5 becomes "1.5" and no field is null after
 * fromJson.
 */
package com.torbedor.iReader.Slide;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * 侧栏配置中一行下的一项, 如插件行里的一个插件: 名称, 显示名, 图标与下载地址, 版本, 适用版本, 校验值
 */
public class SlideRowChildren implements Serializable {

    private static final long serialVersionUID = 1L;

    public String mName;
    public String mShowName;
    public String mIconURL;
    public String mURL;
    public String mVersion;
    public String mApplyVersion;
    public String mCRC;

    static SlideRowChildren fromJson(JSONObject json) {
        SlideRowChildren child = new SlideRowChildren();
        child.mName = json.optString("Name");
        child.mShowName = json.optString("ShowName");
        child.mIconURL = json.optString("IconURL");
        child.mURL = json.optString("URL");
        child.mVersion = json.optString("Version");
        child.mApplyVersion = json.optString("ApplyVersion");
        child.mCRC = json.optString("CRC");
        return child;
    }
}
