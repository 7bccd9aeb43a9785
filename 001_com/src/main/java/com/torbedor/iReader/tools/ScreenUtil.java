/*
 * Forwards inset queries to DisplayUtil, reading its horizontalInset field directly and delegating
 * getScreenPadding.
 */
package com.torbedor.iReader.tools;

/**
 * 屏幕的安全区
 */
public class ScreenUtil {

    public static int getHorizontalInset() {
        return DisplayUtil.horizontalInset;
    }

    public static int[] getScreenPadding() {
        return DisplayUtil.getScreenPadding();
    }
}
