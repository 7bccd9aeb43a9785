/*
 * Lists the user preference choices offered when picking books.
 */
package com.torbedor.iReader.app;

/**
 * 用户偏好 (选书) 的可选项
 */
public class UserPrefConfig {

    public static final String[] USER_PREFS = {"男生", "女生", "出版"};
}
