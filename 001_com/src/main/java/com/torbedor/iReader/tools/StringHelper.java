/*
 * Forwards isEmpty to StringUtil, so null and zero-length strings count as empty.
 */
package com.torbedor.iReader.tools;

/**
 * 字符串判空
 */
public class StringHelper {

    public static boolean isEmpty(String s) {
        return StringUtil.isEmpty(s);
    }
}
