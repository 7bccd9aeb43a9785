/*
 * Static entry points for opening a cartoon, parsing a read position, looking up a shelf record
 * and writing shelf records; each forwards to CartoonUtils. downloadChapter is the one that does
 * more: it creates the shelf record first, then builds the chapter's fee request URL and hands a
 * single task to the CartoonDownloadManager singleton, keyed by the cartoon id. When
 * openCartoonBook gets both a non-empty order URL and toManager 1, the order page wins.
 */
package com.torbedor.iReader.cartoon;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.cartoon.download.CartoonDownloadTask;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;

/**
 * 书城网页桥打开、下载漫画的入口
 */
public class CartoonManager {

    public static void openChapter(int cartoonId, int paintId, int pageId) {
        CartoonUtils.openCartoon(cartoonId, paintId, pageId);
    }

    public static int[] parseReadPosition(String readPosition) {
        return CartoonUtils.parseOpenPosition(readPosition);
    }

    public static BookItem queryBook(String cartoonId) {
        return CartoonUtils.queryBook(cartoonId);
    }

    public static void addToShelf(String cartoonId, int paintId, int pageId, String bookName, int bookSrc,
                                  boolean shelfOnline, String cloudPath) {
        CartoonUtils.saveBookItem(cartoonId, paintId, pageId, bookName, bookSrc, shelfOnline, cloudPath);
    }

    /** 改书名; 书架没有时以 paintId 章加入 */
    public static void updateBookName(String cartoonId, int paintId, String bookName) {
        // Math.max keeps the chapter at least 1, so a paintId of 0 or below creates the record at
        // chapter 1, and the page is always 1.
        CartoonUtils.updateOrCreateBook(cartoonId, Math.max(paintId, 1), 1, bookName);
    }

    /**
     * 加入书架并下载一章 (不打开): 章节地址由计费请求取得
     */
    public static void downloadChapter(String cartoonId, int paintId, int pageId) {
        CartoonUtils.createBook(cartoonId, paintId, pageId, null);
        // The request is URL_CHAP_FEE followed by the cartoon id, then cp set to the chapter and
        // rt=3, all passed through appendURLParam before it becomes the task's address.
        String feeUrl = URL.appendURLParam(URL.URL_CHAP_FEE + cartoonId + "&cp=" + paintId + "&rt=3");
        ArrayList<CartoonDownloadTask> tasks = new ArrayList<>();
        tasks.add(CartoonDownloadManager.getInstance().createTask(cartoonId, paintId, feeUrl, ""));
        CartoonDownloadManager.getInstance().addTasks(cartoonId, tasks);
    }

    /**
     * 打开漫画: 有订购地址时进入订购页, toManager 为 1 时进入章节下载管理
     */
    public static void openCartoonBook(String cartoonId, String orderUrl, int toManager) {
        if (orderUrl != null && orderUrl.length() > 0) {
            CartoonUtils.startReFeeActivity(APP.getCurrActivity(), orderUrl);
        } else if (toManager == 1) {
            CartoonUtils.openSelectionsFragment(cartoonId, null, 0);
        }
    }
}
