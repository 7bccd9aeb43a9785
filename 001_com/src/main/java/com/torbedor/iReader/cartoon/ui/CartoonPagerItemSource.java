/*
 * Contract for the ordered page list behind comic reading, with a sentinel page kept at each end
 * while the neighbouring chapter loads. Real pages are added between the sentinels, and either
 * sentinel can be dropped through removeHeadSentinel or removeTailSentinel.
 */
package com.torbedor.iReader.cartoon.ui;

import com.torbedor.iReader.cartoon.CartoonPaintHead;

import java.util.List;

/**
 * 漫画阅读的页面列表 (列表模式与翻页模式共用): 首尾各有一个占位页, 表示上一章/下一章正在加载
 */
public interface CartoonPagerItemSource {
    void setPages(List<CartoonPaintHead.PageInfo> pages);

    List<CartoonPaintHead.PageInfo> getPages();

    /** 清空, 只留首尾占位页 */
    void resetWithSentinels();

    void removeHeadSentinel();

    void removeTailSentinel();

    /** 插在首部占位页之后 */
    void prependPages(List<CartoonPaintHead.PageInfo> pages);

    /** 插在尾部占位页之前 */
    void appendPages(List<CartoonPaintHead.PageInfo> pages);

    void clearItems();

    int getItemCount();

    /** 第一个非占位页的章节 id, 没有时 -1 */
    int getFirstChapterId();

    /**
     * Counterpart of getFirstChapterId, for the last non-sentinel page.
     */
    int getLastChapterId();

    int findPageIndex(int chapterId, int pageId);

    CartoonPaintHead.PageInfo getPage(int index);
}
