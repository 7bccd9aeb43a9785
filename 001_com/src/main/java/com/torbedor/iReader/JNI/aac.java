package com.torbedor.iReader.JNI;

/**
 * Stand-in for the native decoder of protected AAC audio books, which is not here (a renderer
 * that is not rebuilt). It keeps the times that it is given and reads no protected file:
 * getAacInfo answers -1, which the player takes as "no header".
 */
public class aac {
    private static String sMemTime;
    private static long sPhoneCurtTime;

    public static void setMemTime(String time) {
        sMemTime = time;
    }

    public static void setPhoneCurtTime(long seconds) {
        sPhoneCurtTime = seconds;
    }

    public static int getAacInfo(String path, byte[] head, int length) {
        return -1;
    }
}
