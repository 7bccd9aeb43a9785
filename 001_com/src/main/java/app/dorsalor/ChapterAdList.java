/*
 * Turns a JSON array of ad entries into ChapterAdItem objects, each holding an image URL, a click
 * URL and chapter numbers. parseJson accepts text and hands the array to parseArray, which the
 * loader also calls directly with an array it has already parsed.
 */
package app.dorsalor;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChapterAdList {
    public List<ChapterAdItem> items;

    static class ChapterAdItem {
        public int adId;
        public String imageUrl;
        public String clickUrl;
        public int[] chapters;
    }

    /**
     * Returns null for empty text or text that is not a JSON array.
     */
    public static ChapterAdList parseJson(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr))
            return null;

        try {
            JSONArray array = new JSONArray(jsonStr);
            return parseArray(array);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A non-object entry makes obj null, and the NullPointerException is swallowed, so items read
     * before it are kept and later entries are dropped.
     */
    public static ChapterAdList parseArray(JSONArray array) {
        if (array == null)
            return null;

        ChapterAdList cal = new ChapterAdList();
        try {
            cal.items = new ArrayList<ChapterAdItem>();
            for (int i = 0; i < array.length(); i++) {
                ChapterAdItem item = new ChapterAdItem();
                JSONObject obj = array.optJSONObject(i);
                item.adId = obj.optInt("");
                item.imageUrl = obj.optString("img");
                item.clickUrl = obj.optString("andUrl");

                // chaps
                JSONArray chaps = obj.optJSONArray("chaps");
                // chapters stays null when "chaps" is missing or empty, and updateTemplate returns
                // early for such items.
                if (chaps != null && chaps.length() > 0) {
                    item.chapters = new int[chaps.length()];
                    for (int j = 0; j < chaps.length(); j++) {
                        item.chapters[j] = chaps.optInt(j);
                    }
                }

                cal.items.add(item);
            }
        } catch (Exception e) {
        }

        return cal;
    }

}
