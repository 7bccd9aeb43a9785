/*
 * Holds the latest open-book source code in one static field written by setType.
 */
package com.torbedor.iReader.app;

/**
 * 打开书的来源 (1 书架点击, 2 书架封面动画后打开)
 */
public class OpenBookSource {

    private static int sType;

    public static void setType(int type) {
        sType = type;
    }
}
