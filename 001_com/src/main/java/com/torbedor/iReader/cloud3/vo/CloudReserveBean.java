/*
 * Data for the reservation tab: mTipMessage and mBookList hold the answer. Each ReserveInfo
 * extends CloudItem, so its rows pass the CloudItem tag check that starts a selection.
 */
package com.torbedor.iReader.cloud3.vo;

import java.util.List;

/**
 * The cloud reservation list: the server's tip text and the reserved books.
 */
public class CloudReserveBean {

    public String mTipMessage;
    public List<ReserveInfo> mBookList;

    /**
     * One reserved book; isShelf tells whether it is on sale already.
     */
    public static class ReserveInfo extends CloudItem {
        public String id;
        public String name;
        public String author;
        public String picUrl;
        public String createTime;
        public String isbn;
        public String bookUrl;
        public String buyUrl;
        public String bottom;
        public boolean isShelf;

        /**
         * getBookId and getBookName map CloudItem's accessors onto id and name, so shared code
         * reads a reserved book like any other cloud item.
         */
        @Override
        public String getBookId() {
            return id;
        }

        @Override
        public String getBookName() {
            return name;
        }
    }
}
