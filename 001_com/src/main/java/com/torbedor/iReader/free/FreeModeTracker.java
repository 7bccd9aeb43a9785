/*
 * Reports analytics events for the free-mode windows and the landing page. Each method fills a new
 * EventMapData with a page type, a page name for the window, an action in cli_res_type and an
 * empty page_key. Exposures are handed to Util.showEvent and clicks to Util.clickEvent.
 */
package com.torbedor.iReader.free;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.tools.Util;

public class FreeModeTracker {
    
    // ---- 曝光埋点 -------------------------------------------------------
    
    public static void showOpenFreeWindow() {
        EventMapData data = new EventMapData();
        data.page_type = "window";
        data.page_name = "开启免费模式弹窗";
        data.cli_res_type = "expose";
        data.page_key = "";
        Util.showEvent(data);
    }
    
    public static void showExitFreeWindow() {
        EventMapData data = new EventMapData();
        data.page_type = "window";
        data.page_name = "开启免费退出弹窗";
        data.cli_res_type = "expose";
        data.page_key = "";
        Util.showEvent(data);
    }
    
    /**
     * The only event carrying extra data: the caller's source goes into an ext map.
     */
    public static void showFreeSwitchPage(String source) {
        EventMapData data = new EventMapData();
        data.page_type = "switch_free";
        data.page_name = "开启免费模式落地页";
        // Uses "show" as its result type, where the window exposures use "expose".
        data.cli_res_type = "show";
        data.page_key = "";
        ArrayMap<String, String> extMap = new ArrayMap<>();
        extMap.put("source", source);
        data.ext = extMap;
        Util.showEvent(data);
    }
    
    // ---- 弹窗点击埋点 -------------------------------------------------------
    
    public static void clickOpenFreeWindow() {
        // Same page type and name as showOpenFreeWindow; only cli_res_type and the reporting call
        // differ.
        EventMapData data = new EventMapData();
        data.page_type = "window";
        data.page_name = "开启免费模式弹窗";
        data.cli_res_type = "open";
        data.page_key = "";
        Util.clickEvent(data);
    }
    
    public static void clickFreeMore() {
        EventMapData data = new EventMapData();
        data.page_type = "window";
        data.page_name = "开启免费模式弹窗";
        data.cli_res_type = "more";
        data.page_key = "";
        Util.clickEvent(data);
    }
    
    /**
     * Both exit-window clicks reuse the page name from showExitFreeWindow and differ only in open
     * versus quit.
     */
    public static void clickExitOpen() {
        EventMapData data = new EventMapData();
        data.page_type = "window";
        data.page_name = "开启免费退出弹窗";
        data.cli_res_type = "open";
        data.page_key = "";
        Util.clickEvent(data);
    }
    
    public static void clickExitQuit() {
        EventMapData data = new EventMapData();
        data.page_type = "window";
        data.page_name = "开启免费退出弹窗";
        data.cli_res_type = "quit";
        data.page_key = "";
        Util.clickEvent(data);
    }
    
    /**
     * The free-to-paid window is reported only through these confirm and cancel clicks; this class
     * has no exposure event for it.
     */
    public static void clickFreeToPaidConfirm() {
        EventMapData data = new EventMapData();
        data.page_type = "window";
        data.page_name = "免费转付费弹窗";
        data.cli_res_type = "confirm";
        data.page_key = "";
        Util.clickEvent(data);
    }
    
    public static void clickFreeToPaidCancel() {
        EventMapData data = new EventMapData();
        data.page_type = "window";
        data.page_name = "免费转付费弹窗";
        data.cli_res_type = "cancel";
        data.page_key = "";
        Util.clickEvent(data);
    }
}
