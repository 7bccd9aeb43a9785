/*
 * Recommendation card data: a single book for single-book cards and a list for multi-book ones,
 * both filled by fastjson in DigestData.doParseChannelRec.
 */
package com.torbedor.iReader.sign;

import java.io.Serializable;
import java.util.List;

public class BookShelfHeaderRecData extends PlayTasker implements Serializable {

    public String id;
    public String url;
    public Book book;
    public List<Book> books;
    public String type;
    public String name;

    public static class Book {
        public String url;
        public String pic;
        public String bookName;
        public String encStr;
        public int id;
    }
}
