/*
 * Public-field holder for one cloud book's server record. It has no methods, so all filling and
 * reading happens elsewhere, and unset fields keep Java defaults.
 */
package com.torbedor.iReader.cloud3.vo;

import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;

/**
 * A cloud book's server record: where to download it, its version and, for serial EPUBs, the
 * catalogue.
 */
public class CloudBookInfo {
    public String bookId;
    public String name;
    public int type;
    public String downloadUrl;
    public String suffix;
    public int version;
    public boolean getDrmAuth;
    public int noteCount;
    public String author;
    public int chapterId;
    public int sid;
    public boolean isSerialEpub;
    public BookCatalog bookCatalog;
    public long updateTimeMillis;
}
