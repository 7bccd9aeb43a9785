/*
 * Plain data holders that fastjson fills from the recommendation answer: one
 * LocalBookRecommendBean holds a list of BooksBean, and each of those holds its own TagsBean list.
 * Every field is public and has a getter. Any key absent from the JSON leaves its field at the
 * Java default (null, 0 or false). Only parentBookId and addShelf have setters, so these two are
 * the values that other code may change after parsing.
 */
package com.torbedor.iReader.chaprec;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * The server's book recommendations for a book's chapters (read with fastjson): which books are
 * shown, and every how many chapters the next one comes.
 */
public class ChapterRec {
    /**
     * Null when the answer has no localBookRecommend key.
     */
    public LocalBookRecommendBean localBookRecommend;

    public LocalBookRecommendBean getLocalBookRecommend() {
        return localBookRecommend;
    }

    public static class LocalBookRecommendBean {
        public int bookId;
        /**
         * The spacing between shown recommendations, counted in chapters; it is 0 when the key is
         * missing.
         */
        public int chapterInterval;
        public String recType;
        /**
         * Null when the key is absent, and possibly empty; the order is kept as the JSON array
         * gives it.
         */
        public List<BooksBean> books;

        public int getBookId() {
            return bookId;
        }

        public int getChapterInterval() {
            return chapterInterval;
        }

        public String getRecType() {
            return recType;
        }

        public List<BooksBean> getBooks() {
            return books;
        }

        /** A recommended book, with the book it was recommended for (parentBookId). */
        public static class BooksBean {
            public int id;
            public String title;
            public String author;
            /**
             * The JSON key is "class", which is a Java keyword, so the annotation binds that key
             * to classX; without the annotation the key would not map to any field.
             */
            @JSONField(name = "class")
            public String classX;
            public String desc;
            public String status;
            public String recReason;
            public String recReasonId;
            public String urlCover;
            public String urlDetail;
            public String urlMore;
            public String urlRecReason;
            public int relationBookId;
            /**
             * Has a setter, so its value after parsing may differ from what the server sent.
             */
            public int parentBookId;
            /**
             * Can be changed through setAddShelf; it is false when the JSON omits it.
             */
            public boolean addShelf;
            /**
             * Null when the key is missing.
             */
            public List<TagsBean> tags;

            public int getId() {
                return id;
            }

            public String getTitle() {
                return title;
            }

            public String getAuthor() {
                return author;
            }

            public String getClassX() {
                return classX;
            }

            public String getDesc() {
                return desc;
            }

            public String getStatus() {
                return status;
            }

            public String getRecReason() {
                return recReason;
            }

            public String getRecReasonId() {
                return recReasonId;
            }

            public String getUrlCover() {
                return urlCover;
            }

            public String getUrlDetail() {
                return urlDetail;
            }

            public String getUrlMore() {
                return urlMore;
            }

            public String getUrlRecReason() {
                return urlRecReason;
            }

            public int getRelationBookId() {
                return relationBookId;
            }

            public int getParentBookId() {
                return parentBookId;
            }

            public void setParentBookId(int parentBookId) {
                this.parentBookId = parentBookId;
            }

            public boolean isAddShelf() {
                return addShelf;
            }

            public void setAddShelf(boolean addShelf) {
                this.addShelf = addShelf;
            }

            public List<TagsBean> getTags() {
                return tags;
            }

            /** A tag of the book, which links to a list of books. */
            public static class TagsBean {
                public String id;
                public String title;
                public String url;

                public String getId() {
                    return id;
                }

                public String getTitle() {
                    return title;
                }

                public String getUrl() {
                    return url;
                }
            }
        }
    }
}
