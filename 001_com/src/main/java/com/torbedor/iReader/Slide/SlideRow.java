/*
 * One row parsed from JSON: its "Type" string and the children built from its "Children" array.
 */
package com.torbedor.iReader.Slide;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 侧栏配置中的一行: 类型 (如 "plugin" 为插件行) 与其下各项
 */
public class SlideRow implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String TYPE_PLUGIN = "plugin";

    public String mType;
    public ArrayList<SlideRowChildren> mArrayList = new ArrayList<>();

    public boolean isPlugin() {
        // Case is ignored, so "Plugin" also counts. A null type gives false.
        return TYPE_PLUGIN.equalsIgnoreCase(mType);
    }

    public boolean isEmpty() {
        return mArrayList.isEmpty();
    }

    static SlideRow fromJson(JSONObject json) {
        SlideRow row = new SlideRow();
        // optString gives "" when "Type" is missing, so mType is not null after fromJson.
        row.mType = json.optString("Type");
        JSONArray children = json.optJSONArray("Children");
        // A missing "Children" array leaves the list empty, and non-object entries are skipped;
        // when nothing is kept, isEmpty returns true.
        int count = children == null ? 0 : children.length();
        for (int i = 0; i < count; i++) {
            JSONObject child = children.optJSONObject(i);
            if (child != null) {
                row.mArrayList.add(SlideRowChildren.fromJson(child));
            }
        }
        return row;
    }
}
