/*
 * Holds the body of the user-and-book ad query as fastjson maps it. The usr object becomes
 * UserInfo and the book array becomes a list of BookInfo2, which FreeChargeManager stores per user
 * and per book.
 */
package lorneza;

import com.alibaba.fastjson.annotation.JSONField;
import com.android.internal.util.Predicate;

import java.util.List;

public class UserAndBookAdInfo {
    @JSONField(name = "usr")
    public UserInfo user;
    @JSONField(name = "book")
    public List<BookInfo2> books;

    public UserAndBookAdInfo() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public String toString() {
        return "UserAndBookADInfo{" +
                "user=" + user +
                ", book=" + books +
                '}';
    }

    /**
     * Per-book entry; FreeChargeManager reads only the first element of the list.
     */
    public static class BookInfo2 {
        @JSONField(name = "id")
        public String id;
        @JSONField(name = "showAd")
        public int showAd;
        @JSONField(name = "chargeBegin")
        public int chargeBegin;

        public BookInfo2() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        /**
         * Only a showAd of 1 counts. FreeChargeManager then stores chargeBegin; otherwise it
         * stores Integer.MIN_VALUE, meaning no free chapters.
         */
        public boolean isAdShown() {
            return 1 == showAd;
        }

        @Override
        public String toString() {
            return "BookInfo{" +
                    "id='" + id + '\'' +
                    ", showAd=" + showAd +
                    ", chargeBegin=" + chargeBegin +
                    '}';
        }
    }

    public static class UserInfo {
        /**
         * A value of 1 puts the user in the group in FreeChargeManager; any other value, including
         * a missing field left at 0, does not.
         */
        @JSONField(name = "isGroup")
        public int isGroup;

        public UserInfo() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public String toString() {
            return "UserInfo{" +
                    "isGroup=" + isGroup +
                    '}';
        }
    }
}
