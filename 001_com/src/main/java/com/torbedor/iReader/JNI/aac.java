package com.torbedor.iReader.JNI;

import com.torbedor.iReader.JNI.engine.ZLError;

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

    /** Opens a decoder that reads its stream through source; stand-in: no decoder, answers -1. */
    public static long openDecoder(Object source, long[] format, ZLError error) {
        return -1;
    }

    /** Decodes the next frame into pcm (its time in pts[0], microseconds); stand-in: -1. */
    public static int decodeFrame(long decoder, byte[] pcm, long[] pts, ZLError error) {
        return -1;
    }

    public static int seekDecoder(long decoder, int ms) {
        return -1;
    }

    public static void closeDecoder(long decoder) {
    }

    /** Decrypts protected audio data in place with the token; stand-in: refuses (-1). */
    public static int decryptData(byte[] token, int offset, byte[] data, int length, ZLError error) {
        return -1;
    }
}
