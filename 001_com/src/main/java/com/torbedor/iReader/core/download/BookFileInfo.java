/*
 * Holds the details of one book file download, checks that they are complete and works out where
 * the book is stored locally.
 */
package com.torbedor.iReader.core.download;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

/**
 * 书籍文件下载信息实体类
 */
public class BookFileInfo {

    public String name;      // 书籍名称

    public String filePath;       // 书籍文件路径及文件名

    public String url;       // 书籍文件下载Url

    public int size;              // 书籍文件大小

    public int progress = 0;      // 当前下载进度

    public int state = Download.STATUS_STOP;  // 当前下载状态

    public String md5; // 书籍md5

    public int version; // 版本号

    public int bookId;

    public int resourceType;

    public int genreId;

    public String genreName;

    public int orderId;

    /**
     * A record is valid only when name, url and filePath are non-empty and size is positive.
     * Progress, state and the other fields are not checked.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(name) && !TextUtils.isEmpty(url) && !TextUtils.isEmpty(filePath) && size > 0;
    }

    /**
     * The file name comes from name, not from the base name of filePath, and is placed under the
     * book directory. Only the extension is taken from filePath, and a default is used when
     * filePath has none.
     */
    public String getLocalPath() {
        String ext = FILE.getExt(filePath);
        if (TextUtils.isEmpty(ext)) {
            // 没有扩展名时使用默认扩展名
            ext = ".ebk3";
        }
        return PATH.getBookDir() + name + "." + ext;

    }
}
