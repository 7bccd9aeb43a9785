/*
 * Sends analytics events for the comic download screens: batch download, the downloading and
 * downloaded lists, downloaded chapters, and the album list. Each method builds a fresh ArrayMap
 * of string keys and hands it to BEvent.clickEvent or BEvent.showEvent, always with the arguments
 * true and null. No state is kept between calls, so the methods can be called in any order. Maps
 * typed as ArrayMap<String, String> carry only strings. The raw ArrayMap methods also store int
 * ids, which are boxed to Integer, so the receiver can see either kind of value for page_key and
 * cli_res_id.
 */
package cartoon.track;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

public class DownloadStats {

    /**
     * Click on the download action of the batch download page, tagged with a business type. For
     * example, book_type 27 and book_id 1005 give biz_type knowledge_pay, page_type
     * batch_download, page_key 1005 and cli_res_type download. Any book_type other than 26 or 27
     * leaves biz_type out of the map altogether.
     */
    public static void clickBatchDownload(int book_type , int book_id) {
        // Raw type, so the int book_id can be stored next to the string values.
        ArrayMap extraMap = new ArrayMap<>();
        // BIZ_TYPE
        if(27 == book_type) {
            extraMap.put("biz_type", "knowledge_pay");
        } else if(26 == book_type) {
            extraMap.put("biz_type", "treader");
        }

        extraMap.put("page_type", "batch_download");

        // The int is boxed to an Integer and is not turned into text.
        extraMap.put("page_key", book_id);
        // CLI_RES_TYPE
        extraMap.put("cli_res_type", "download");
        BEvent.clickEvent(extraMap, true, null);
    }

    /**
     * Builds the same map as clickBatchDownload; only cli_res_type differs, set to downloading.
     */
    public static void clickBatchDownloading(int book_type , int book_id) {
        ArrayMap extraMap = new ArrayMap<>();
        // BIZ_TYPE
        if(27 == book_type) {
            extraMap.put("biz_type", "knowledge_pay");
        } else if(26 == book_type) {
            extraMap.put("biz_type", "treader");
        }
        // PAGE_TYPE
        extraMap.put("page_type", "batch_download");

        extraMap.put("page_key", book_id);
        // CLI_RES_TYPE
        extraMap.put("cli_res_type", "downloading");
        BEvent.clickEvent(extraMap, true, null);
    }

    /**
     * Album click on the my_download page. The album id and name are stored as given under
     * cli_res_id and cli_res_name, and there is no page_key.
     */
    public static void clickAlbumDownload(int book_type , String album_id, String album_cname) {
        ArrayMap<String, String> extraMap = new ArrayMap<>();
        if(27 == book_type) {
            extraMap.put("biz_type", "knowledge_pay");
        } else if(26 == book_type) {
            extraMap.put("biz_type", "treader");
        }
        extraMap.put("page_type", "my_download");
        extraMap.put("cli_res_type", "album");
        extraMap.put("cli_res_id", album_id);
        extraMap.put("cli_res_name", album_cname);
        BEvent.clickEvent(extraMap, true, null);
    }

    /**
     * Page exposure rather than a click. It builds the same fields as clickBatchDownload but with
     * cli_res_type show, and it goes out through showEvent.
     */
    public static void showBatchDownload(int book_type , int book_id) {
        ArrayMap extraMap = new ArrayMap<>();
        // BIZ_TYPE
        if(27 == book_type) {
            extraMap.put("biz_type", "knowledge_pay");
        } else if(26 == book_type) {
            extraMap.put("biz_type", "treader");
        }
        extraMap.put("page_type", "batch_download");

        extraMap.put("page_key", book_id);
        // CLI_RES_TYPE
        extraMap.put("cli_res_type", "show");
        BEvent.showEvent(extraMap, true, null);
    }

    /**
     * A type of 0 reports downloaded. Any other value, including negatives, reports downloading.
     * The flag is sent under the key type, while page_type stays my_download.
     */
    public static void showMyDownload(int type) {
        ArrayMap<String, String> extraMap = new ArrayMap<>();
        // PAGE_TYPE
        extraMap.put("page_type", "my_download");
        // CLI_RES_TYPE
        extraMap.put("cli_res_type", "show");
        // TP
        extraMap.put("type", type==0 ? "downloaded" : "downloading");
        BEvent.showEvent(extraMap, true, null);
    }

    /**
     * Batch download page exposure without biz_type; a fixed page_name is sent alongside
     * page_type.
     */
    public static void showBatchDownloadPage(int book_id) {
        ArrayMap extraMap = new ArrayMap<>();
        extraMap.put("page_type", "batch_download");
        extraMap.put("page_name", "漫画批量下载页");
        extraMap.put("page_key", book_id);

        extraMap.put("cli_res_type", "show");
        BEvent.showEvent(extraMap, true, null);
    }

    /**
     * One type value picks both page_type and page_name: 0 gives the downloaded pair, anything
     * else the downloading pair. page_key is an empty string because these list pages belong to no
     * single book.
     */
    public static void showDownloadingPage(int type) {
        ArrayMap<String, String> extraMap = new ArrayMap<>();
        extraMap.put("page_type", type==0 ? "downloaded" : "downloading");
        extraMap.put("page_name", type==0 ? "漫画已下载页" : "漫画下载中页");
        extraMap.put("page_key", "");

        extraMap.put("cli_res_type", "show");
        BEvent.showEvent(extraMap, true, null);
    }

    /**
     * The book id arrives as a String here, unlike the int ids on the batch page.
     */
    public static void showDownloadedChapter(String book_id) {
        ArrayMap<String, String> extraMap = new ArrayMap<>();
        extraMap.put("page_type", "downloaded");
        extraMap.put("page_name", "漫画已下载章节页");
        extraMap.put("page_key", book_id);

        extraMap.put("cli_res_type", "show");
        BEvent.showEvent(extraMap, true, null);
    }

    /**
     * Sends the same cli_res_type as clickBatchDownloading, but with page_name and without
     * biz_type.
     */
    public static void clickBatchDownloadingTab(int book_id) {
        ArrayMap extraMap = new ArrayMap<>();
        extraMap.put("page_type", "batch_download");
        extraMap.put("page_name", "漫画批量下载页");
        extraMap.put("page_key", book_id);

        extraMap.put("cli_res_type", "downloading");
        BEvent.clickEvent(extraMap, true, null);
    }

    /**
     * Counterpart of clickBatchDownload with page_name and without biz_type.
     */
    public static void clickBatchDownloadAction(int book_id) {
        ArrayMap extraMap = new ArrayMap<>();
        extraMap.put("page_type", "batch_download");
        extraMap.put("page_name", "漫画批量下载页");
        extraMap.put("page_key", book_id);

        extraMap.put("cli_res_type", "download");
        BEvent.clickEvent(extraMap, true, null);
    }

    /**
     * true reports select_all and false reports clear_all, so a single method covers both states
     * of the toggle.
     */
    public static void clickSelectAll(int book_id, boolean isSelectAll) {
        ArrayMap extraMap = new ArrayMap<>();
        extraMap.put("page_type", "batch_download");
        extraMap.put("page_name", "漫画批量下载页");
        extraMap.put("page_key", book_id);

        extraMap.put("cli_res_type", isSelectAll?"select_all" : "clear_all");
        BEvent.clickEvent(extraMap, true, null);
    }

    /**
     * Buy click on the batch download page, keyed by the int book id.
     */
    public static void clickBatchBuy(int book_id) {
        ArrayMap extraMap = new ArrayMap<>();
        extraMap.put("page_type", "batch_download");
        extraMap.put("page_name", "漫画批量下载页");
        extraMap.put("page_key", book_id);

        extraMap.put("cli_res_type", "buy");
        BEvent.clickEvent(extraMap, true, null);
    }

    /**
     * The three downloading-page clicks (clear, start, pause) share page_type, page_name and an
     * empty page_key. They differ only in cli_res_type.
     */
    public static void clickClearDownloading() {
        ArrayMap<String, String> extraMap = new ArrayMap<>();
        extraMap.put("page_type", "downloading");
        extraMap.put("page_name", "漫画下载中页");
        extraMap.put("page_key", "");

        extraMap.put("cli_res_type", "clear");
        BEvent.clickEvent(extraMap, true, null);
    }

    public static void clickStartDownloading() {
        ArrayMap<String, String> extraMap = new ArrayMap<>();
        extraMap.put("page_type", "downloading");
        extraMap.put("page_name", "漫画下载中页");
        extraMap.put("page_key", "");

        extraMap.put("cli_res_type", "start");
        BEvent.clickEvent(extraMap, true, null);
    }

    public static void clickPauseDownloading() {
        ArrayMap<String, String> extraMap = new ArrayMap<>();
        extraMap.put("page_type", "downloading");
        extraMap.put("page_name", "漫画下载中页");
        extraMap.put("page_key", "");

        extraMap.put("cli_res_type", "pause");
        BEvent.clickEvent(extraMap, true, null);
    }

    /**
     * The book is identified through cli_res_id and cli_res_name, not through page_key, which
     * stays empty on the list page.
     */
    public static void clickBookDownloaded(String book_id, String book_name) {
        ArrayMap<String, String> extraMap = new ArrayMap<>();
        extraMap.put("page_type", "downloaded");
        extraMap.put("page_name", "漫画已下载页");
        extraMap.put("page_key", "");

        extraMap.put("cli_res_type", "bk");
        extraMap.put("cli_res_name", book_name);
        extraMap.put("cli_res_id", book_id);
        BEvent.clickEvent(extraMap, true, null);
    }

    /**
     * Manage, delete and batch delete on the downloaded list build the same map apart from
     * cli_res_type.
     */
    public static void clickManageDownloaded() {
        ArrayMap<String, String> extraMap = new ArrayMap<>();
        extraMap.put("page_type", "downloaded");
        extraMap.put("page_name", "漫画已下载页");
        extraMap.put("page_key", "");

        extraMap.put("cli_res_type", "manage");
        BEvent.clickEvent(extraMap, true, null);
    }

    public static void clickDeleteDownloaded() {
        ArrayMap<String, String> extraMap = new ArrayMap<>();
        extraMap.put("page_type", "downloaded");
        extraMap.put("page_name", "漫画已下载页");
        extraMap.put("page_key", "");

        extraMap.put("cli_res_type", "delete");
        BEvent.clickEvent(extraMap, true, null);
    }

    public static void clickBatchDeleteDownloaded() {
        ArrayMap<String, String> extraMap = new ArrayMap<>();
        extraMap.put("page_type", "downloaded");
        extraMap.put("page_name", "漫画已下载页");
        extraMap.put("page_key", "");

        extraMap.put("cli_res_type", "batch_delete");
        BEvent.clickEvent(extraMap, true, null);
    }

    /**
     * The chapter id is an int, hence the raw map. The book id goes into page_key and the chapter
     * into cli_res_id.
     */
    public static void clickChapterContent(String book_id, int chapter_id) {
        ArrayMap extraMap = new ArrayMap<>();
        extraMap.put("page_type", "downloaded");
        extraMap.put("page_name", "漫画已下载章节页");
        extraMap.put("page_key", book_id);

        extraMap.put("cli_res_type", "content");
        extraMap.put("cli_res_id", chapter_id);
        BEvent.clickEvent(extraMap, true, null);
    }

    /**
     * Chapter page actions (manage, delete, batch delete) use the String book id as page_key and
     * differ only in cli_res_type.
     */
    public static void clickChapterManage(String book_id) {
        ArrayMap<String, String> extraMap = new ArrayMap<>();
        extraMap.put("page_type", "downloaded");
        extraMap.put("page_name", "漫画已下载章节页");
        extraMap.put("page_key", book_id);

        extraMap.put("cli_res_type", "manage");
        BEvent.clickEvent(extraMap, true, null);
    }

    public static void clickChapterDelete(String book_id) {
        ArrayMap<String, String> extraMap = new ArrayMap<>();
        extraMap.put("page_type", "downloaded");
        extraMap.put("page_name", "漫画已下载章节页");
        extraMap.put("page_key", book_id);

        extraMap.put("cli_res_type", "delete");
        BEvent.clickEvent(extraMap, true, null);
    }

    public static void clickChapterBatchDelete(String book_id) {
        ArrayMap<String, String> extraMap = new ArrayMap<>();
        extraMap.put("page_type", "downloaded");
        extraMap.put("page_name", "漫画已下载章节页");
        extraMap.put("page_key", book_id);

        extraMap.put("cli_res_type", "batch_delete");
        BEvent.clickEvent(extraMap, true, null);
    }

}
