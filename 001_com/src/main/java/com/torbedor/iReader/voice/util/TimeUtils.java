/*
 * hour2Millisecond multiplies in long, so 1000 hours gives 3,600,000,000, which is past the int
 * range, without overflow.
 */
package com.torbedor.iReader.voice.util;

/**
 * 时间单位换算
 */
public class TimeUtils {
    public static long hour2Millisecond(int hours) {
        return hours * 60L * 60L * 1000L;
    }
}
