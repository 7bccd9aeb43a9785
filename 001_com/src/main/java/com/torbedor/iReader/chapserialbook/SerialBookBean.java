/*
 * Data holders for the series answer: SerialBookBean wraps a code and a BodyBean, and the
 * BodyBean's bookList holds one BookBean per book. All fields are public with getters only, so the
 * objects are filled by field access or a JSON reader and then read back unchanged. Absent keys
 * keep null or 0.
 */
package com.torbedor.iReader.chapserialbook;

import java.util.List;

/**
 * The server's list of the other books of a series (read with fastjson): its code, and a body
 * with title, intro, link and the books.
 */
public class SerialBookBean {
    public int code;
    public BodyBean body;

    public int getCode() {
        return code;
    }

    public BodyBean getBody() {
        return body;
    }

    public static class BodyBean {
        public String title;
        public String intro;
        public String url;
        /**
         * Null when the answer has no bookList.
         */
        public List<BookBean> bookList;

        public String getTitle() {
            return title;
        }

        public String getIntro() {
            return intro;
        }

        public String getUrl() {
            return url;
        }

        public List<BookBean> getBookList() {
            return bookList;
        }

        /** A book of the series: id, name, author and cover picture. */
        public static class BookBean {
            public int id;
            public String name;
            public String author;
            public String pic;

            public int getId() {
                return id;
            }

            public String getName() {
                return name;
            }

            public String getAuthor() {
                return author;
            }

            public String getPic() {
                return pic;
            }
        }
    }
}
