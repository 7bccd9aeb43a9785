/*
 * Date helpers built on the corrected clock from Util.getServerTimeOrPhoneTime. They format with
 * fixed patterns in Locale.US, parse text back to milliseconds and compare days. Formatting and
 * Calendar use the device's default time zone, so every day boundary here is a local day.
 */
package com.torbedor.iReader.tools;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具. 时间取校正后的服务器时间 (没有时用本机时间)
 */
public class DATE {

    /** 校正后的当前时间 (毫秒) */
    public static long getFixedTimeStamp() {
        return Util.getServerTimeOrPhoneTime();
    }

    public static long currDateLong() {
        return getFixedTimeStamp();
    }

    /** 今天 yyyyMMdd 的数值 */
    public static int currDate() {
        // The eight yyyyMMdd digits parse as one int and stay below Integer.MAX_VALUE, so a later
        // day always gives a larger number.
        return Integer.parseInt(format(getFixedTimeStamp(), "yyyyMMdd"));
    }

    private static String format(long time, String pattern) {
        // Each call builds a fresh SimpleDateFormat, so no formatter instance is shared between
        // threads. Locale.US keeps the digits ASCII.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
    }

    public static String getDateYMD() {
        return getDateYMD(getFixedTimeStamp());
    }

    public static String getDateYMD(long time) {
        return format(time, "yyyy-MM-dd");
    }

    public static String getDateHM() {
        return format(getFixedTimeStamp(), "HH:mm");
    }

    /** 比较两个 yyyy-MM-dd 日期: 小于 0, 0, 大于 0 */
    public static int compareYMD(String a, String b) {
        if (a == null) return b == null ? 0 : -1;
        if (b == null) return 1;
        // Plain string comparison orders dates correctly only because the zero-padded fields run
        // from year down to day. A null date sorts before any real date.
        return a.compareTo(b);
    }

    /** "yyyy-MM-dd HH:mm:ss" (或 "yyyy-MM-dd") 转毫秒, 解析失败为 0 */
    public static long getDateLong(String date) {
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            try {
                // Text holding only a date fails the first pattern and matches the second. Null or
                // unparsable text fails both and falls through to 0.
                return new SimpleDateFormat(pattern, Locale.US).parse(date).getTime();
            } catch (Exception e) {
                // 试下一种格式
            }
        }
        return 0;
    }

    public static boolean isSameDayOfMillis(long a, long b) {
        // Both times are formatted as local dates, so 23:59 and 00:01 of the next local day count
        // as different days.
        return getDateYMD(a).equals(getDateYMD(b));
    }

    /** 当天 0 点的毫秒 */
    public static long getDayBegin(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /** 相隔的天数 (按日历日) */
    public static int betweenDay(Date start, Date end) {
        // Both ends are snapped to local midnight before dividing. For example, 23:00 to 01:00 on
        // the next day gives 1, not 0. If end falls before start, the result is negative.
        return (int) ((getDayBegin(end.getTime()) - getDayBegin(start.getTime())) / (24L * 60 * 60 * 1000));
    }
}
