/*
 * Keeps one continue-reading record. Each save builds a ReadOnBean and overwrites the JSON string
 * under KEY_READ_ON in SPHelper, so only the latest call survives.
 */
package com.torbedor.iReader.tools;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.DB.SPHelper;

/**
 * 记下最近阅读的书 (继续阅读), 存为 ReadOnBean 的 JSON
 */
public class ReadOnHelper {

    public static final String KEY_READ_ON = "read_on_book";

    public static void saveReadState(int bookId, int bookType, int chapterId, int pageId, String bookName, float readPercent, String bookPath) {
        ReadOnBean bean = new ReadOnBean();
        bean.bookId = bookId;
        bean.bookType = bookType;
        bean.chapterId = chapterId;
        bean.pageId = pageId;
        bean.bookName = bookName;
        bean.readPercent = readPercent;
        bean.bookPath = bookPath;
        SPHelper.getInstance().setString(KEY_READ_ON, JSON.toJSONString(bean));
    }

    /** 在线书: 章内位置记在 pageId */
    public static void saveLastReadBook(int bookId, int chapterId, int chapterPercentOffset, int textPos, String chapterName, float readPercent) {
        // Online books are stored with bookType -1, a null path and the chapter name in bookName.
        saveReadState(bookId, -1, chapterId, textPos, chapterName, readPercent, null);
    }
}
