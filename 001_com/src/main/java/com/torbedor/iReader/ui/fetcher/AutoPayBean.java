/*
 * Serializable model of the auto-payment screen, filled by AutoPayFetcher from the info reply:
 * tips with text and link, sign status, and two amount choices whose focusIndex picks the price
 * sent when signing or changing.
 */
package com.torbedor.iReader.ui.fetcher;

import java.io.Serializable;
import java.util.List;

public class AutoPayBean implements Serializable {

    public Tips tips;
    public boolean signStatus;//自动扣费的状态，开通true,未开通false
    public AmountBean underAmountLevel;//余额不足时自动充值的金额
    public AmountBean amountInfo;//余额满足时扣除的金额

    public static class Tips implements Serializable {
        public String text;
        public String url;
    }

    public static class AmountBean implements Serializable {
        public String title;
        public String unit;
        public int focusIndex;//默认选中单位位置
        /**
         * Stays null when the reply's list array is missing or empty.
         */
        public List<PriceBean> list;
    }

    public static class PriceBean implements Serializable {
        public String price;//充值金额
        /**
         * AutoPayFetcher fills this from the reply's sendText key.
         */
        public String text;//描述
    }
}
