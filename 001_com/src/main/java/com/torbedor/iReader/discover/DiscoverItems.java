/*
 * Builds the ordered list of discovery entries, either from six built-in defaults that use local
 * drawable icons or by parsing a server JSON response whose entries carry an icon string and a
 * badge block. The JSON constructor checks the response code before it reads the body. fillFocus
 * copies each entry's badge fields into that item's nested FocusStyle.
 */
package com.torbedor.iReader.discover;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.exception.JSONCodeException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverItems {
    /**
     * Display order is insertion order. The list starts empty and is filled by whichever
     * constructor runs.
     */
    public List<LineItemData> items = new ArrayList<>();

    /**
     * 使用默认配置
     */
    public DiscoverItems() {
        // Defaults set resId but leave id at 0 and icon at null, while parsed items leave resId at
        // 0, so readers of this list must handle both shapes.
        LineItemData item_circle = new LineItemData();
        item_circle.title = "圈子";
        item_circle.resId = R.drawable.discover_icon_circle;
        item_circle.url = DiscoverUrls.CHANNEL_FDA_URL;
        items.add(item_circle);

        LineItemData item_free_today = new LineItemData();
        item_free_today.title = "今日免费";
        item_free_today.resId = R.drawable.discover_icon_free_today;
        item_free_today.url = DiscoverUrls.CHANNEL_FREE_TODAY_URL;
        items.add(item_free_today);

        LineItemData item_sign = new LineItemData();
        item_sign.title = "签到";
        item_sign.resId = R.drawable.discover_icon_sign;
        item_sign.url = DiscoverUrls.SIGN_INDEX_URL;
        items.add(item_sign);

        LineItemData item_mission = new LineItemData();
        item_mission.title = "任务";
        item_mission.resId = R.drawable.discover_icon_mission;
        item_mission.url = DiscoverUrls.TASK_INDEX_URL;
        items.add(item_mission);

        LineItemData item_activity = new LineItemData();
        item_activity.title = "活动";
        item_activity.resId = R.drawable.discover_activity_task;
        item_activity.url = DiscoverUrls.CHANNEL_ACTIVITY_URL;
        items.add(item_activity);

        LineItemData item_e_paper_book = new LineItemData();
        item_e_paper_book.title = "iReader阅读器";
        item_e_paper_book.resId = R.drawable.discover_icon_e_paper_book;
        item_e_paper_book.url = DiscoverUrls.PRODUCT_URL;
        items.add(item_e_paper_book);
    }

    /**
     * 使用后台应配置
     */
    public DiscoverItems(String json) throws JSONException, JSONCodeException {
        JSONObject js = new JSONObject(json);
        // getInt throws JSONException when "code" is missing or not numeric, so a malformed
        // response fails before the body is touched.
        int code = js.getInt("code");

        // Any non-zero code becomes a JSONCodeException carrying the server message; if "msg" is
        // absent, getString throws and a JSONException surfaces instead.
        if (code != 0) {
            String msg = js.getString("msg");
            throw new JSONCodeException(code, msg);
        }

        JSONArray body = js.getJSONArray("body");

        for (int i = 0; i < body.length(); i++) {
            JSONObject item = body.getJSONObject(i);
            LineItemData data = new LineItemData();
            // The optX calls give 0 or an empty string for missing keys rather than throwing, so a
            // partial entry still yields an item.
            data.id = item.optInt("id");
            data.title = item.optString("title");
            data.url = item.optString("url");
            data.icon = item.optString("icon");
            // Unlike the other fields, "focus" is required: getJSONObject throws when it is
            // missing, which aborts the whole constructor, not just this entry.
            JSONObject focus = item.getJSONObject("focus");
            fillFocus(data, focus);
            items.add(data);
        }
    }

    /**
     * 角标
     */
    private void fillFocus(LineItemData data, JSONObject focus) {
        // Writes into the FocusStyle that LineItemData already created; missing keys give 0, false
        // and empty strings.
        data.focus.focusId = focus.optInt("id");
        data.focus.show = focus.optBoolean("isShow");
        data.focus.paper = focus.optString("paper");
        data.focus.style = focus.optString("style");
    }
}
