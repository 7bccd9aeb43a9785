/*
 * Static helpers that report gift interactions on reading pages. exposeGiftEvent reports a view
 * through Util.showEvent, and the click methods report through Util.clickEvent. Each method sets
 * page_type to "reading" and puts the given id in page_key, so they differ only in cli_res_type
 * and block_type.
 */
package app.gift;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.tools.Util;

/**
 * 打点埋点
 */
public class GiftEventReporter {

    /**
     * Takes the id as an int and converts it, while the click methods take it already as a string.
     */
    public static void exposeGiftEvent(int pid, String page_name) {
        EventMapData data = new EventMapData();
        data.page_type = "reading";
        data.page_name = page_name;
        data.page_key = String.valueOf(pid);
        data.cli_res_type = "expose";
        data.block_type = "gift";
        data.block_name = "";
        Util.showEvent(data);
    }

    public static void clickGiftEvent(String pid, String page_name) {
        EventMapData data = new EventMapData();
        data.page_type = "reading";
        data.page_name = page_name;
        data.page_key = pid;
        data.cli_res_type = "In_gift";
        data.block_type = "gift";
        data.block_name = "";
        Util.clickEvent(data);
    }

    /**
     * Uses the same block and page fields as clickGiftEvent, so cli_res_type alone tells the two
     * events apart.
     */
    public static void clickGiftWinEvent(String pid, String page_name) {
        EventMapData data = new EventMapData();
        data.page_type = "reading";
        data.page_name = page_name;
        data.page_key = pid;
        data.cli_res_type = "In_gift_win";
        data.block_type = "gift";
        data.block_name = "";
        Util.clickEvent(data);
    }

    /**
     * Shares cli_res_type "In_gift" with clickGiftEvent, so block_type "status_bar" is what
     * separates the two events.
     */
    public static void clickStatusBarGiftEvent(String pid, String page_name) {
        EventMapData data = new EventMapData();
        data.page_type = "reading";
        data.page_name = page_name;
        data.page_key = pid;
        data.cli_res_type = "In_gift";
        data.block_type = "status_bar";
        data.block_name = "";
        Util.clickEvent(data);
    }
}
