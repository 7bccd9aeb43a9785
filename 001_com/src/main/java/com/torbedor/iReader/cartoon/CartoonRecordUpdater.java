/*
 * Writes a cartoon's shelf record by passing every argument unchanged to
 * CartoonUtils.saveBookItem, the same call CartoonManager.addToShelf makes.
 */
package com.torbedor.iReader.cartoon;

/**
 * 漫画书架记录: 打开或下载一部漫画时写入书架
 */
public class CartoonRecordUpdater {

    /** 与 CartoonUtils.saveBookItem 相同: 书架已有时保留 (shelfOnline 时覆盖) */
    public static void updateRecord(String cartoonId, int paintId, int pageId, String bookName, int bookSrc,
                                    boolean shelfOnline, String cloudPath) {
        CartoonUtils.saveBookItem(cartoonId, paintId, pageId, bookName, bookSrc, shelfOnline, cloudPath);
    }
}
