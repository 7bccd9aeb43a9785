/*
 * Maps the chapter-gift JSON reply via fastjson field names: a code and message, and a body
 * holding a gift box and a list of received gifts. The gift box carries the author list, the rank
 * tag, a title and two switches that ChapterGiftLoader treats as on only when 1. Each received
 * gift carries an image, a comment, a price style and the sender's names. Numeric fields missing
 * from the JSON stay 0.
 */
package app.gift;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class GiftResponse {

    @JSONField(name = "code")
    public int code;
    @JSONField(name = "msg")
    public String msg;
    @JSONField(name = "body")
    public GiftBody body;

    public static class GiftBody {
        @JSONField(name = "giftBox")
        public GiftBox giftBox;
        @JSONField(name = "receivedGift")
        public List<ReceivedGift> receivedGift;
    }

    public static class GiftBox {
        @JSONField(name = "authorInfo")
        public List<GiftAuthor> authorInfo;
        @JSONField(name = "authorRankTag")
        public GiftAuthorRank authorRankTag;
        @JSONField(name = "sendGiftTitle")
        public String sendGiftTitle;
        @JSONField(name = "giftSwitch")
        public int giftSwitch;

        @JSONField(name = "lineSwitch")
        public int lineSwitch;
    }

    public static class GiftAuthorRank {
        @JSONField(name = "url")
        public String url;
        @JSONField(name = "title")
        public String title;
        @JSONField(name = "style")
        public String style;

        @JSONField(name = "rank")
        public int rank;
    }

    public static class GiftAuthor {
        @JSONField(name = "authorIcon")
        public String authorIcon;
        @JSONField(name = "authorId")
        public String authorId;
        @JSONField(name = "authorUrl")
        public String authorUrl;
        /**
         * Bound to the snake-case key author_name, unlike the other author fields.
         */
        @JSONField(name = "author_name")
        public String authorName;
    }

    public static class ReceivedGift {
        @JSONField(name = "gift_id")
        public int giftId;
        @JSONField(name = "image")
        public String image;
        @JSONField(name = "default_comment")
        public String defaultComment;
        /**
         * Read by GiftHelper as 1, 2 or 3 to pick the low, middle or high price background; other
         * values give no background file name.
         */
        @JSONField(name = "comment_style")
        public int commentStyle;
        @JSONField(name = "user_nick")
        public String userNick;
        @JSONField(name = "user_name")
        public String userName;
        @JSONField(name = "gift_name")
        public String giftName;
        @JSONField(name = "arc")
        public int arc;
    }
}
