/*
 * Fills a ReadTimeLayout with this week's reading and listening minutes and keeps them cached
 * under four SPHelperTemp keys. When the network type is unknown, the cached figures plus locally
 * tracked time are shown, unless the cache belongs to another week. Otherwise the server's
 * activity data from SignController is shown and written back to the cache. Every shown value is
 * capped at 10080, the minutes in seven days.
 */
package com.torbedor.iReader.sign;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;

import java.util.Calendar;
import java.util.Date;

public class ReadTimeHelper {

    public ReadTimeHelper() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Compares only the WEEK_OF_YEAR field of now and of the given date, each read through a
     * Calendar with default settings; a null date counts as a different week.
     */
    public static boolean isSameWeek(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        if (date == null) {
            return false;
        }

        Calendar date1 = Calendar.getInstance();
        Calendar date2 = Calendar.getInstance();
        date1.setTime(new Date());
        date2.setTime(date);
        return (date1.get(Calendar.WEEK_OF_YEAR) == date2.get(Calendar.WEEK_OF_YEAR));

    }

    public static void refreshReadTimeLayout(ReadTimeLayout layout) {

        if (layout == null) {
            return;
        }

        // 7 * 24 * 60 = 10080, the cap for every shown value and the default total.
        int week = 7 * 24 * 60;

        if (Device.getNetType() == DeviceInfor.NET_UNKNOW) {

            int shelfReadTime = SPHelperTemp.getInstance().getInt("shelfReadTime", 0);

            int shelfListenTime = SPHelperTemp.getInstance().getInt("shelfListenTime", 0);

            int shelfTotalTime = SPHelperTemp.getInstance().getInt("shelfTotalTime", -1);

            // With no stored date the default is now, so a missing cache counts as the current
            // week.
            long shelfReadDate = SPHelperTemp.getInstance().getLong("shelfReadDate", System.currentTimeMillis());

            long localReaderTime = Util.getLocalAllReadingTime() / 60;

            // Values at or above Integer.MAX_VALUE become the week cap so the int cast cannot
            // wrap.
            localReaderTime = (int) (localReaderTime >= Integer.MAX_VALUE ? week : localReaderTime);

            long localListenTime = Util.getLocalAllListenTime() / 60;

            localListenTime = (int) (localListenTime >= Integer.MAX_VALUE ? week : localListenTime);


            boolean isSameDay = isSameWeek(Util.transferLongToDate("MM/dd/yyyy", Long.valueOf(shelfReadDate)));

            // A cache from another week is not shown: the layout gets its error state and the
            // cached counts are zeroed.
            if (!isSameDay) {

                //丢本地阅读时长

                layout.showReadTimeError();

                SPHelperTemp.getInstance().setInt("shelfReadTime", 0);

                SPHelperTemp.getInstance().setInt("shelfListenTime", 0);
                return;
            }

            //加上本地时长
            shelfReadTime += localReaderTime;

            shelfListenTime += localListenTime;

            // 防止时间超过7天

            if (shelfReadTime > week) {
                // Example: a cached 10070 plus 15 local minutes gives 10085, which is cut to
                // 10080.
                shelfReadTime = week;
            }
            if (shelfListenTime > week) {
                shelfListenTime = week;
            }

            layout.setReadTimeText(shelfReadTime, shelfListenTime);

        } else {

            SignActivityInfo recBookData = SignController.getInstance().getRecBookData();

            if (recBookData == null) {

                layout.setReadTimeText(0, 0);

                return;
            }

            int readTime = 0;
            int listenTime = 0;

            // weekTime, when present, gives both figures, and negative values leave them at 0;
            // without it only readingTime is used and listening stays 0.
            if (recBookData.weekTime != null) {

                if (recBookData.weekTime.readTime >= 0) {
                    readTime = recBookData.weekTime.readTime;
                }

                if (recBookData.weekTime.listenTime >= 0) {
                    listenTime = recBookData.weekTime.listenTime;
                }

                if (listenTime > week) {
                    listenTime = week;
                }
            } else {

                if (recBookData.readingTime >= 0) {

                    readTime = recBookData.readingTime;
                }
            }

            if (readTime > week) {
                readTime = week;
            }

            layout.setReadTimeText(readTime, listenTime);

            // Falls back to the week cap unless the server sent a positive total, whose unset
            // value is -1.
            int totalTime = week;

            if (recBookData.totalTime > 0) {

                totalTime = recBookData.totalTime;

            }


            //时间存入本地
            SPHelperTemp.getInstance().setLong("shelfReadDate", System.currentTimeMillis());

            // These capped values become the base the offline branch adds local time to, and the
            // stored timestamp drives its week test.
            SPHelperTemp.getInstance().setInt("shelfReadTime", readTime);

            SPHelperTemp.getInstance().setInt("shelfListenTime", listenTime);

            SPHelperTemp.getInstance().setInt("shelfTotalTime", totalTime);
        }


    }

    /**
     * True only when the text parses as yyyy-MM-dd HH:mm:ss and lies before
     * Util.getServerTimeOrPhoneTime(); unparsable text gives false.
     */
    static boolean isBeforeServerTime(String time) {
        Date date = Util.stringToDate(time, "yyyy-MM-dd HH:mm:ss");
        return date != null && date.getTime() < Util.getServerTimeOrPhoneTime();
    }

    /**
     * Sets the total back to -1, the same default refreshReadTimeLayout reads for it.
     */
    static void clearShelfTime() {
        SPHelperTemp.getInstance().setLong("shelfReadDate", 0);
        SPHelperTemp.getInstance().setInt("shelfReadTime", 0);
        SPHelperTemp.getInstance().setInt("shelfListenTime", 0);
        SPHelperTemp.getInstance().setInt("shelfTotalTime", -1);
    }
}
