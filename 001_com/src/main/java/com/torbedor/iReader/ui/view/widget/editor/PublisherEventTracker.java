/*
 * Reports publisher-editor analytics events through Util.showEvent and Util.clickEvent. Each
 * method fills an EventMapData with the fixed page type and page name and puts the action kind in
 * cli_res_type. The flag-taking methods also attach an ext map whose "source" entry, built by
 * buildExtMap, says which editor use the event came from. The font, bold, color, picture and book
 * button clicks carry no source.
 */
package com.torbedor.iReader.ui.view.widget.editor;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;

/**
 * @description 发布器埋点
 */
public class PublisherEventTracker {

    /**
     * Maps the editor flag to the "source" value of the event.
     */
    private static ArrayMap<String, String> buildExtMap(int flag, boolean value) {
        // Used for any flag without a case below, for example 0 or 9.
        String source = "other";

        switch (flag) {
            case 1:
                source = "add_post";
                break;
            // Flags 2 and 6 both report as reply_post.
            case 2:
            case 6:
                source = "reply_post";
                break;
            case 3:
                source = "danmaku";
                break;
            case 4:
                // Only flag 4 reads value: flag 4 with true gives "note", with false "note_edit";
                // every other flag ignores it.
                source = value ? "note" : "note_edit";
                break;
            case 5:
                source = "com_audio";
                break;
            case 7:
                source = "com_banli";
                break;
            case 8:
                source = "comment";
                break;
            default:
                break;
        }

        // A fresh map per event, holding the single "source" key.
        ArrayMap<String, String> extMap = new ArrayMap<>();
        extMap.put("source", source);

        return extMap;
    }

    /**
     * The only method reporting a show event; all the others in this class report clicks.
     */
    public static void logShow(int flag, boolean value) {
        EventMapData map = new EventMapData();
        map.ext = buildExtMap(flag, value);
        map.page_type = "publisher";
        map.page_name = "发布器";
        map.cli_res_type = "show";
        Util.showEvent(map);
    }

    public static void logExpressionClick(int flag, boolean value) {
        EventMapData map = new EventMapData();
        map.ext = buildExtMap(flag, value);
        map.page_type = "publisher";
        map.page_name = "发布器";
        map.cli_res_type = "expression";
        Util.clickEvent(map);
    }

    public static void logPublishClick(int flag, boolean value) {
        EventMapData map = new EventMapData();
        map.ext = buildExtMap(flag, value);
        map.page_type = "publisher";
        map.page_name = "发布器";
        map.cli_res_type = "publish";
        Util.clickEvent(map);
    }

    /**
     * Logs nothing for a null pack; otherwise adds its name and its numeric id as a string, so the
     * chosen package is identified.
     */
    public static void logPackClick(int flag, boolean value, EmotPackInfo pack) {
        if (pack == null) return;

        EventMapData map = new EventMapData();
        map.ext = buildExtMap(flag, value);
        map.page_type = "publisher";
        map.page_name = "发布器";
        map.cli_res_type = "sticker_package";
        map.cli_res_name = pack.name;
        map.cli_res_id = String.valueOf(pack.id);
        Util.clickEvent(map);
    }

    /**
     * Same shape as logPackClick but for a single sticker; a null emot logs nothing.
     */
    public static void logEmotClick(int flag, boolean value, EmotInfo emot) {
        if (emot == null) return;

        EventMapData map = new EventMapData();
        map.ext = buildExtMap(flag, value);
        map.page_type = "publisher";
        map.page_name = "发布器";
        map.cli_res_type = "sticker";
        map.cli_res_name = emot.name;
        map.cli_res_id = String.valueOf(emot.id);
        Util.clickEvent(map);
    }

    /**
     * No ext map is set, so these tool-button clicks are not tied to an editor flag.
     */
    public static void logFontClick() {
        EventMapData map = new EventMapData();
        map.page_type = "publisher";
        map.page_name = "发布器";
        map.cli_res_type = "font";
        Util.clickEvent(map);
    }

    public static void logBoldClick() {
        EventMapData map = new EventMapData();
        map.page_type = "publisher";
        map.page_name = "发布器";
        map.cli_res_type = "bold";
        Util.clickEvent(map);
    }

    public static void logColorClick() {
        EventMapData map = new EventMapData();
        map.page_type = "publisher";
        map.page_name = "发布器";
        map.cli_res_type = "color";
        Util.clickEvent(map);
    }

    public static void logAddPicClick() {
        EventMapData map = new EventMapData();
        map.page_type = "publisher";
        map.page_name = "发布器";
        map.cli_res_type = "add_pic";
        Util.clickEvent(map);
    }

    public static void logAddBkClick() {
        EventMapData map = new EventMapData();
        map.page_type = "publisher";
        map.page_name = "发布器";
        map.cli_res_type = "add_bk";
        Util.clickEvent(map);
    }

}
