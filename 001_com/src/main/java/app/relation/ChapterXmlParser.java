/*
 * Parses stored chapter JSON and marks the leading free chapters.
 */
package app.relation;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.voice.entity.MediaChapterItem;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Reads a legacy audio book's saved chapter list: a JSON array of its chapters, keys as the
 * fields of MediaChapterItem. The first freeChapterNum chapters are free besides those marked so.
 * Text that is not such a list throws JSONException, on which callers try their other forms.
 */
public class ChapterXmlParser {

    public static List<MediaChapterItem> parseChapters(String json, int freeChapterNum) throws JSONException {
        // org.json parses first, so malformed text throws JSONException; fastjson then maps each
        // element to MediaChapterItem.
        List<MediaChapterItem> items = JSON.parseArray(new JSONArray(json).toString(), MediaChapterItem.class);
        // Example: freeChapterNum 3 over 5 chapters sets indices 0 to 2 free; zero or less marks
        // none.
        for (int i = 0; i < items.size() && i < freeChapterNum; i++) {
            items.get(i).mIsFree = true;
        }
        return items;
    }
}
