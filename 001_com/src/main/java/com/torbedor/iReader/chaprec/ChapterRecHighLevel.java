/*
 * Plain field holders that fastjson fills from the recommendation response body: one object per
 * response, holding the image and video card lists and an insertion interval, where each card may
 * carry a list of books.
 */
package com.torbedor.iReader.chaprec;

import com.android.internal.util.Predicate;

import java.util.List;

public class ChapterRecHighLevel {

    public List<ChapterRecBean> image;

    public List<ChapterRecBean> video;

    // 适合插入的章节间隔数
    public int chapterInterval;

    public ChapterRecHighLevel() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public static class ChapterRecBean {

        public String id;

        // 加密参数
        public String encStr;

        public String title;

        public String pic;

        public String headPic;

        public String recReason;

        // 分享链接
        public String shareUrl;

        // 在线视频播放链接
        public String onlineUrl;

        // 视频封面
        public String coverUrl;

        public List<Book> books;

        public long time;

        /**
         * RecommendCardManager.pickRandomBean overwrites this with IMAGE_TYPE or VIDEO_TYPE each
         * time the card is picked, whatever the response held.
         */
        public int type;

        public int typeId;

        /**
         * Incremented on each pick; the fourth pick drops the card from its pool.
         */
        public int showTimes = 0;

        public ChapterRecBean() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }
    }

    public static class Book {

        public String id;

        public String name;

        public String desc;

        public String icon;

        public String url;

        public String pic;

        public String encStr;

        public Book() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }
    }
}
