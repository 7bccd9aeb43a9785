/*
 * Holds a parsed ad schedule reply: a result code and message, plus a body with two lists of time
 * windows, SIGN and SCREEN, each window naming an ad source. Bean.isValid tells whether the
 * current time falls inside one window.
 */
package com.torbedor.iReader.ad;

import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

public class AdSchedule {

    public int code;
    public String msg;
    public AdData body;

    public static class Bean {

        final static String DATA_FORMAT = "yyyy-MM-dd HH:mm:ss";

        public String startTime;
        public String endTime;
        public String source;

        /**
         * Both ends are parsed with the yyyy-MM-dd HH:mm:ss pattern, with -1 passed and treated as
         * the failure value. If either end fails to parse, the window is invalid. Both ends are
         * inclusive, so a window that started two seconds ago and ends ten seconds from now gives
         * true.
         */
        public boolean isValid() {
            long nowTime = System.currentTimeMillis();
            long startTime2Stamp = Util.stringToTimeStamp(startTime, DATA_FORMAT, -1);
            long endTime2Stamp = Util.stringToTimeStamp(endTime, DATA_FORMAT, -1);
            return startTime2Stamp != -1 && endTime2Stamp != -1 && nowTime <= endTime2Stamp && nowTime >= startTime2Stamp;
        }


        @Override public String toString() {
            return "ScheduleBean{" +
                    "endTime='" + endTime + '\'' +
                    ", source='" + source + '\'' +
                    ", startTime='" + startTime + '\'' +
                    '}';
        }
    }

    public static class AdData {
        public ArrayList<Bean> SIGN;
        public ArrayList<Bean> SCREEN;
    }

    @Override public String toString() {
        return "AdSchedule{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", body=" + body +
                '}';
    }
}
