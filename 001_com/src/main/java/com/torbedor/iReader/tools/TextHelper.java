/*
 * Delegates isEmpty to StringUtil: null or zero length is empty, whitespace is not.
 */
package com.torbedor.iReader.tools;

/**
 * 字符串判空
 */
public class TextHelper {

    public static boolean isEmpty(String s) {
        return StringUtil.isEmpty(s);
    }
}
