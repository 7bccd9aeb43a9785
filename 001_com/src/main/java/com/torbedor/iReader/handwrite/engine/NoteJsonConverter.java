/*
 * Converts the handwriting note model to and from org.json objects: note header metadata, the
 * md5-keyed resource reference table, pages with their drawing image and placed pictures, page
 * background attributes, and page style templates. Each parse method has a matching to...Json
 * method that uses the same keys, so what one writes the other reads back. Nested picture entries
 * go through parsePicInfo and toPicInfoJson in both directions. All methods are static and keep no
 * state. Every method except loadTemplate returns null for a null input, and a missing required
 * key makes the org.json getter throw JSONException, which passes to the caller.
 */
package com.torbedor.iReader.handwrite.engine;

import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.handwrite.engine.NoteDocument.ExtraAttrs;
import com.torbedor.iReader.handwrite.engine.NoteDocument.NoteHeader;
import com.torbedor.iReader.handwrite.engine.NoteDocument.PageRef;
import com.torbedor.iReader.handwrite.engine.NotePage.PicInfo;
import com.torbedor.iReader.handwrite.engine.NotePage.TextInfo;
import app.style.PageStyle;
import app.style.PageStyle.PageStyleItem;
import com.torbedor.iReader.tools.FILE;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteJsonConverter {

    public NoteJsonConverter() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /*************************************parser json to NoteDocument start*****************************************/

    public static Map<String, PageRef> parseResourceMap(JSONArray json) throws JSONException {
        // Builds the resource table from an array of {name, md5, ref} objects, the reverse of
        // toResourceJson; a null array gives null rather than an empty map.
        if (json == null) {
            return null;
        }
        // Entries are keyed by md5, so a repeated md5 keeps only the last entry: two entries with
        // md5 "a" and ref 1 then 3 leave one PageRef with count 3.
        Map<String, PageRef> map = new HashMap<String, PageRef>();
        int size = json.length();
        for (int i = 0; i < size; i++) {
            JSONObject object = json.getJSONObject(i);
            PageRef pageRef = new PageRef();
            pageRef.value = object.getString("name");
            pageRef.key = object.getString("md5");
            pageRef.count = object.getInt("ref");
            map.put(pageRef.key, pageRef);
        }
        return map;
    }

    public static JSONObject toNoteMetaJson(NoteHeader header) throws JSONException {
        // Writes the six header fields unconditionally and the three optional strings only when
        // non-null, using the same key-to-field pairs that parseNoteMeta reads.
        if (header == null) {
            return null;
        }
        JSONObject object = new JSONObject();
        object.put("version", header.state);
        object.put("id", header.id);
        object.put("author", header.folder);
        object.put("creTime", header.createTime);
        object.put("lmTime", header.modifyTime);
        object.put("creator", header.cover);
        if (header.title != null) {
            object.put("res", header.title);
        }
        if (header.author != null) {
            object.put("bg", header.author);
        }
        if (header.preview != null) {
            object.put("theme", header.preview);
        }
        // An empty or null page list writes no "page" key at all, so parseNoteMeta later leaves
        // header.pages at the NoteHeader default.
        List<String> pages = header.pages;
        if (pages != null && pages.size() > 0) {
            JSONArray array = new JSONArray();
            for (String page : pages) {
                array.put(page);
            }
            object.put("page", array);
        }
        return object;
    }

    public static NoteHeader parseNoteMeta(JSONObject object) throws JSONException {
        // The six keys read with get... are required; "res", "bg" and "theme" are read only if
        // present, so absent ones keep the NoteHeader defaults.
        if (object == null) {
            return null;
        }
        NoteHeader header = new NoteHeader();
        header.state = object.getInt("version");
        header.id = object.getString("id");
        header.folder = object.getString("author");
        header.createTime = object.getLong("creTime");
        header.modifyTime = object.getLong("lmTime");
        header.cover = object.getString("creator");
        if (object.has("res")) {
            header.title = object.getString("res");
        }
        if (object.has("bg")) {
            header.author = object.getString("bg");
        }
        if (object.has("theme")) {
            header.preview = object.getString("theme");
        }
        // optJSONArray yields null when "page" is absent or not an array, which the size check
        // treats like an empty list.
        JSONArray array = object.optJSONArray("page");
        int size = array == null ? 0 : array.length();
        if (size > 0) {
            List<String> pages = new ArrayList<String>();
            for (int i = 0; i < size; i++) {
                pages.add(array.getString(i));
            }
            header.pages = pages;
        }

        return header;
    }

    /**
     * pic info parser
     */
    public static PicInfo parsePicInfo(JSONObject jsonObject) throws JSONException {
        // The nine picture keys are required; "textInfo" is optional, but when present all eleven
        // of its keys must exist or JSONException is thrown.
        if (jsonObject == null) {
            return null;
        }
        PicInfo picInfo = new PicInfo();
        picInfo.id = jsonObject.getInt("id");
        picInfo.md5 = jsonObject.getString("md5");
        picInfo.left = jsonObject.getInt("left");
        picInfo.top = jsonObject.getInt("top");
        picInfo.right = jsonObject.getInt("right");
        picInfo.bottom = jsonObject.getInt("bottom");
        picInfo.resName = jsonObject.getString("name");
        picInfo.picOri = jsonObject.getInt("picOri");
        picInfo.coordOri = jsonObject.getInt("coordOri");
        if (jsonObject.has("textInfo")) {
            JSONObject object = jsonObject.getJSONObject("textInfo");
            TextInfo textInfo = new TextInfo();
            textInfo.text = object.getString("text");
            textInfo.color = object.getInt("color");
            // JSON numbers come back as double and are narrowed to float, matching the float
            // fields that toPicInfoJson writes out.
            textInfo.fontSize = (float) object.getDouble("textSize");
            textInfo.lineSpacing = (float) object.getDouble("lineSpe");
            textInfo.lineSpacingExtra = (float) object.getDouble("lineSpeExtra");
            textInfo.lineHeight = (float) object.getDouble("lineHei");
            textInfo.gravity = object.getInt("gravity");
            textInfo.paddingLeft = object.getInt("pdLeft");
            textInfo.paddingRight = object.getInt("pdRight");
            textInfo.paddingTop = object.getInt("pdTop");
            textInfo.paddingBottom = object.getInt("pdBottom");

            picInfo.textInfo = textInfo;
        }

        return picInfo;
    }

    public static NotePage parsePage(JSONObject jsonObject) throws JSONException {
        // Width and height are required; creTime uses optLong, so a page without it gets a create
        // time of 0.
        if (jsonObject == null) {
            return null;
        }
        NotePage page = new NotePage();
        
        page.setWidth(jsonObject.getInt("wid"));
        page.setHeight(jsonObject.getInt("hei"));
        page.setCreateTime(jsonObject.optLong("creTime"));

        // The drawing layer is stored as one PicInfo under "drawImg" and becomes the page content.
        if (jsonObject.has("drawImg")) {
            page.setContent(parsePicInfo(jsonObject.getJSONObject("drawImg")));
        }

        // Pictures are added with addPic in array order, so their order on the page follows the
        // JSON array.
        if (jsonObject.has("pics")) {
            JSONArray array = jsonObject.getJSONArray("pics");
            int size = array.length();
            for (int i = 0; i < size; i++) {
                PicInfo picInfo = parsePicInfo(array.getJSONObject(i));
                if (picInfo != null)
                    page.addPic(picInfo);
            }
        }

        return page;
    }

    public static ExtraAttrs parsePageBackground(JSONObject jsonObject) throws JSONException {
        // Reads the background color and the optional "bgImg" string map, the reverse of
        // toPageBackgroundJson.
        if (jsonObject == null) {
            return null;
        }
        ExtraAttrs ExtraAttrs = new ExtraAttrs();
        // When "bgColor" is absent or not a number, the index falls back to 0xffffffff.
        ExtraAttrs.index = jsonObject.optInt("bgColor", 0xffffffff);
        // Every key of "bgImg" is copied with its value read as a string through putValue; with no
        // "bgImg" object nothing is added.
        JSONObject object = jsonObject.optJSONObject("bgImg");
        if (object != null) {
            Iterator<String> iterator = object.keys();
            if (iterator != null) {
                String key = null;
                while (iterator.hasNext()) {
                    key = iterator.next();
                    ExtraAttrs.putValue(key, object.getString(key));
                }
            }
        }
        return ExtraAttrs;
    }

    /*************************************parser json to NoteDocument end*****************************************/

    /**
     * loads a page style template from a json file
     */
    public static PageStyle loadTemplate(String path) throws Exception {
        // There is no null check here: read failures and parse errors both leave as exceptions.
        // id, name, type, pageCount, changeTheme and changePage are required.
        String content = FILE.read(path);
        JSONObject object = new JSONObject(content);
        PageStyle template = new PageStyle();
        template.name = object.getString("id");
        template.title = object.optString("category");
        template.description = object.getString("name");
        template.type = object.getInt("type");
        // optString gives "" when "color" is absent, which pairs with toPageStyleJson omitting an
        // empty color.
        template.colorText = object.optString("color");
        template.size = object.getInt("pageCount");
        template.bold = object.getBoolean("changeTheme");
        template.italic = object.getBoolean("changePage");
        JSONArray pageBg = object.optJSONArray("pageBg");
        // items is assigned only for a non-empty "pageBg" array; otherwise it keeps its PageStyle
        // default.
        if (pageBg != null && pageBg.length() > 0) {
            List<PageStyleItem> pageStyles;
            PageStyleItem pageStyle;
            JSONObject pageBgItem;
            pageStyles = new ArrayList<PageStyleItem>(pageBg.length());
            int size = pageBg.length();
            for (int i = 0; i < size; i++) {
                pageBgItem = pageBg.getJSONObject(i);
                pageStyle = new PageStyleItem();
                // Portrait and landscape default to "" when absent, while "pageNum" is required
                // for each entry.
                pageStyle.text = pageBgItem.optString("portrait");
                pageStyle.style = pageBgItem.optString("landscape");
                pageStyle.pageRange = pageBgItem.getString("pageNum");
                pageStyles.add(pageStyle);
            }
            template.items = pageStyles;
        }
        // The page index is built in every case, after items are set, so it always reflects the
        // parsed entries.
        template.buildPageIndex();
        return template;
    }

    public static JSONArray toResourceJson(Map<String, PageRef> resMap) throws JSONException {
        // Array order follows the map's iteration order; for the HashMap from parseResourceMap
        // this need not match the original array order.
        if (resMap != null) {
            Collection<PageRef> refs = resMap.values();
            JSONArray array = new JSONArray();
            JSONObject object;
            for (PageRef PageRef : refs) {
                object = new JSONObject();
                object.put("name", PageRef.value);
                object.put("md5", PageRef.key);
                object.put("ref", PageRef.count);
                array.put(object);
            }
            return array;
        }
        return null;
    }

    public static JSONObject toPicInfoJson(PicInfo info) throws JSONException {
        // Writes the same nine keys parsePicInfo requires, adding the nested "textInfo" object
        // only when text settings exist.
        if (info == null) {
            return null;
        }
        JSONObject picInfo = new JSONObject();
        picInfo.put("id", info.id);
        picInfo.put("md5", info.md5);
        picInfo.put("left", info.left);
        picInfo.put("top", info.top);
        picInfo.put("right", info.right);
        picInfo.put("bottom", info.bottom);
        picInfo.put("name", info.resName);
        picInfo.put("picOri", info.picOri);
        picInfo.put("coordOri", info.coordOri);
        if (info.textInfo != null) {
            TextInfo textInfo = info.textInfo;
            JSONObject object = new JSONObject();
            object.put("text", textInfo.text);
            object.put("color", textInfo.color);
            object.put("textSize", textInfo.fontSize);
            object.put("lineSpe", textInfo.lineSpacing);
            object.put("lineSpeExtra", textInfo.lineSpacingExtra);
            object.put("lineHei", textInfo.lineHeight);
            object.put("gravity", textInfo.gravity);
            object.put("pdLeft", textInfo.paddingLeft);
            object.put("pdRight", textInfo.paddingRight);
            object.put("pdTop", textInfo.paddingTop);
            object.put("pdBottom", textInfo.paddingBottom);
            picInfo.put("textInfo", object);

        }
        return picInfo;
    }

    public static JSONObject toPageJson(NotePage page) throws JSONException {
        // The inverse of parsePage: size and create time are always written, the drawing layer and
        // pictures only when present.
        if (page == null) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("wid", page.getWidth());
        jsonObject.put("hei", page.getHeight());
        jsonObject.put("creTime", page.getCreateTime());
        if (page.getContent() != null) {
            jsonObject.put("drawImg", toPicInfoJson(page.getContent()));
        }
        List<PicInfo> pics = page.getPics();
        // "pics" is written only for a non-empty list, which parsePage reads back as no pictures
        // added.
        if (pics != null && pics.size() > 0) {
            JSONArray array = new JSONArray();
            // toPicInfoJson returns null for a null entry, and the check keeps such entries out of
            // the array, so it holds only objects.
            for (PicInfo info : pics) {
                JSONObject object = toPicInfoJson(info);
                if (info != null)
                    array.put(object);
            }
            jsonObject.put("pics", array);
        }
        return jsonObject;
    }

    public static JSONObject toPageBackgroundJson(ExtraAttrs ExtraAttrs) throws JSONException {
        // "bgColor" is always written; "bgImg" only for a non-empty value map, and
        // parsePageBackground treats its absence as no values.
        if (ExtraAttrs == null) {
            return null;
        }
        JSONObject pageBackground = new JSONObject();
        pageBackground.put("bgColor", ExtraAttrs.index);
        if (ExtraAttrs.values != null && !ExtraAttrs.values.isEmpty()) {
            JSONObject bgImg = new JSONObject();
            for (Map.Entry<String, String> entry : ExtraAttrs.values.entrySet()) {
                bgImg.put(entry.getKey(), entry.getValue());
            }
            pageBackground.put("bgImg", bgImg);
        }

        return pageBackground;
    }

    public static JSONObject toPageStyleJson(PageStyle template) throws JSONException {
        // Writes the keys loadTemplate reads, using the same key-to-field pairs.
        if (template == null) {
            return null;
        }
        JSONObject object = new JSONObject();
        object.put("id", template.name);
        object.put("category", template.title);
        object.put("name", template.description);
        object.put("type", template.type);
        // An empty or null color is left out, so loadTemplate's optString yields "" for it again.
        if (!TextUtils.isEmpty(template.colorText)) {
            object.put("color", template.colorText);
        }
        object.put("pageCount", template.size);
        object.put("changeTheme", template.bold);
        object.put("changePage", template.italic);
        JSONObject pageBgItem;
        List<PageStyleItem> items = template.items;
        if (items != null && !items.isEmpty()) {
            int size = items.size();
            PageStyleItem item;
            JSONArray pageBgs = new JSONArray();
            for (int i = 0, count = size; i < count; i++) {
                item = items.get(i);
                pageBgItem = new JSONObject();
                pageBgItem.put("portrait", item.text);
                pageBgItem.put("landscape", item.style);
                pageBgItem.put("pageNum", item.pageRange);
                // Indices run upward from 0, so put(i, ...) lays the entries out in list order.
                pageBgs.put(i, pageBgItem);
            }
            object.put("pageBg", pageBgs);
        }
        return object;
    }
}
