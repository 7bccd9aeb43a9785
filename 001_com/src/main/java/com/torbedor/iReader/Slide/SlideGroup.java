/*
 * Builds a group from one JSON object by turning each object in its "Rows" array into a SlideRow,
 * keeping their order.
 */
package com.torbedor.iReader.Slide;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 侧栏配置中的一组行
 */
public class SlideGroup {

    public ArrayList<SlideRow> rows = new ArrayList<>();

    static SlideGroup fromJson(JSONObject json) {
        SlideGroup group = new SlideGroup();
        JSONArray rows = json.optJSONArray("Rows");
        // A missing or non-array "Rows" gives an empty group. Entries that are not objects are
        // skipped.
        int count = rows == null ? 0 : rows.length();
        for (int i = 0; i < count; i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null) {
                group.rows.add(SlideRow.fromJson(row));
            }
        }
        return group;
    }
}
