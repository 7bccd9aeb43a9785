/*
 * Reports reading-setting, settings-popup and account-binding interactions as analytics events.
 * The two common methods fill a plain key map and call BEvent.showEvent or clickEvent directly.
 * The rest fill an EventMapData and pass it to Util.showEvent or Util.clickEvent. The methods are
 * static and share no state, so they can be called in any order.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.Map;

public class SettingsEventReporter {
    public SettingsEventReporter() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    ///////////////////////////
    //////////通用接口///////////
    //////////////////////////
    /**
     * 公共事件--页面打开
     *
     * @param page_type
     * @param page_name
     * @param page_key
     * @param cli_res_type
     */
    public static void showCommonEvent(String page_type, String page_name, String page_key, String cli_res_type, String cli_res_id) {
        // Here cli_res_id receives its own matching argument, unlike the BookEventReporter
        // version, which puts block_name there.
        Map<String, String> data = new ArrayMap<>();
        //页面类型
        data.put("page_type", page_type);
        //页面名称
        data.put("page_name", page_name);
        //页面ID
        data.put("page_key", page_key);
        //点击资源类型
        data.put("cli_res_type", cli_res_type);
        //点击资源ID
        data.put("cli_res_id", cli_res_id);

        BEvent.showEvent(data, true, null);
    }

    /**
     * 公共事件--点击
     *
     * @param page_type
     * @param page_name
     * @param page_key
     * @param cli_res_type
     */
    public static void clickCommonEvent(String page_type, String page_name, String page_key, String cli_res_type,
                                        String cli_res_id) {
        // Same key layout as showCommonEvent, sent as a click through BEvent.clickEvent.
        Map<String, String> data = new ArrayMap<>();
        //页面类型
        data.put("page_type", page_type);
        //页面名称
        data.put("page_name", page_name);
        //页面ID
        data.put("page_key", page_key);
        //点击资源类型
        data.put("cli_res_type", cli_res_type);
        //点击资源ID
        data.put("cli_res_id", cli_res_id);
        BEvent.clickEvent(data, true, null);
    }

    /**
     * 阅读页-设置弹窗曝光
     */
    public static void showReadingWindowExpose(String bookId, String contentId, String source_id) {
        // The settings popup is reported on the reading page with the book id as page_name and the
        // content id as page_key. source_id is sent under the ext key page.
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "reading";//页面类型
        eventMapData.page_name = bookId;//页面名称
        eventMapData.page_key = contentId;//页面ID
        eventMapData.cli_res_type = "expose";//点击资源类型
        // One block of type window carries the popup's fixed name; its id and pos are empty
        // strings.
        ExposeBlock block = new ExposeBlock();
        block.id = "";
        block.name = "设置弹窗";
        block.type = "window";
        block.pos = "";
        eventMapData.blocks = new ArrayList<>();
        eventMapData.blocks.add(block);
        Map ext = new ArrayMap();
        ext.put("page", source_id);
        eventMapData.ext = ext;
        Util.showEvent(eventMapData);
    }

    /**
     * 账号绑定--页面打开
     */
    public static void showBindAccount() {
        // Show event carrying only page fields and cli_res_type show; clickBindSuccess reports on
        // the same page type and name.
        EventMapData data = new EventMapData();
        data.page_type = "bind_account";//页面类型
        data.page_name = "账号绑定页";//页面名称
        data.cli_res_type = "show";//点击资源类型
        Util.showEvent(data);
    }

    /**
     * 绑定成功
     */
    public static void clickBindSuccess() {
        // Success is reported as a click with cli_res_type bind_suc and a fixed name, with no
        // page_key or block.
        EventMapData data = new EventMapData();
        data.page_type = "bind_account";
        data.page_name = "账号绑定页";
        data.cli_res_type = "bind_suc";
        data.cli_res_name = "绑定成功";
        Util.clickEvent(data);
    }


    /**
     * 阅读设置页--页面打开
     */
    public static void showReadingSettings(){
        EventMapData data = new EventMapData();
        data.page_type = "setting_reading";//页面类型
        data.page_name = "阅读设置页";//页面名称
        data.cli_res_type = "show";//点击资源类型
        Util.showEvent(data);
    }

    /**
     * 阅读设置页--功能点击，模块类型和名称都为空时不上报模块
     * @param cli_res_type
     * @param cli_res_name
     * @param block_type
     * @param block_name
     */
    public static void clickReadingSetting(String cli_res_type, String cli_res_name,String block_type, String block_name){
        EventMapData data = new EventMapData();
        data.page_type = "setting_reading";//页面类型
        data.page_name = "阅读设置页";//页面名称
        data.cli_res_type = cli_res_type;//点击资源类型
        data.cli_res_name = cli_res_name;
        // A block is added when either block_type or block_name is non-empty, and the missing half
        // is sent as an empty string. For example, a null type with name font gives a block with
        // type "" and name font. The block's id and pos are not set.
        if(!TextUtils.isEmpty(block_type)||!TextUtils.isEmpty(block_name)){
            ExposeBlock block = new ExposeBlock();
            block.type = TextUtils.isEmpty(block_type) ? "" : block_type;
            block.name = TextUtils.isEmpty(block_name) ? "" : block_name;
            data.blocks = new ArrayList<>();
            data.blocks.add(block);
        }
        Util.clickEvent(data);

    }

    /** 点击, 带页面与一个模块; ext 为附加值 (可为 null) */
    public static void clickWithBlock(String page_type, String page_name, String page_key, String cli_res_type,
                                      String cli_res_name, String block_type, String block_name, Map<String, String> ext) {
        // Block type and name go into the flat block_type and block_name fields, not an
        // ExposeBlock.
        EventMapData data = new EventMapData();
        data.page_type = page_type;
        data.page_name = page_name;
        data.page_key = page_key;
        data.cli_res_type = cli_res_type;
        data.cli_res_name = cli_res_name;
        data.block_type = block_type;
        data.block_name = block_name;
        // ext is assigned as given, even when null, unlike the null-guarded ext handling in
        // BookEventReporter.
        data.ext = ext;
        Util.clickEvent(data);
    }

}
