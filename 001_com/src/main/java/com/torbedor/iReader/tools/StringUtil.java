/*
 * Holds string checks and small formatters that treat null as empty instead of throwing.
 * isEmptyOrNull forwards to isEmptyNull, isNullOrEmpty to isEmpty and isNullOrBlank to isBlank, so
 * these aliases follow their targets' rules.
 */
package com.torbedor.iReader.tools;

/**
 * 字符串工具
 */
public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** 空, 或只有空白 */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** 空, 或是 "null" */
    public static boolean isEmptyNull(String s) {
        return isEmpty(s) || "null".equalsIgnoreCase(s);
    }

    public static boolean isEmptyOrNull(String s) {
        return isEmptyNull(s);
    }

    public static boolean isNullOrEmpty(String s) {
        return isEmpty(s);
    }

    public static boolean isNull(String s) {
        return s == null;
    }

    public static boolean isNullOrBlank(String s) {
        return isBlank(s);
    }

    /** 空, 空白, 或 "null" */
    public static boolean isInvalid(String s) {
        // isBlank runs first, so s is never null when trim is called. " null", "NULL " and "   "
        // are all invalid.
        return isBlank(s) || "null".equalsIgnoreCase(s.trim());
    }

    public static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    /** SQL 字符串字面量: 加单引号, 内部单引号成对 */
    public static String toSqlValue(String s) {
        // Doubling inner quotes keeps the value a single literal: it's becomes 'it''s', and null
        // becomes ''.
        return "'" + emptyIfNull(s).replace("'", "''") + "'";
    }

    public static boolean isNumeric(String s) {
        // \d matches only the ASCII digits 0 to 9 here, so "-1", "1.5" and " 1" are not numeric.
        return !isEmpty(s) && s.matches("\\d+");
    }

    /** 日期标签项没有位置 */
    public static boolean isLabelPosition(String position) {
        return isEmpty(position);
    }

    public static boolean isChinese(String s) {
        if (isEmpty(s)) return false;
        for (int i = 0; i < s.length(); i++) {
            Character.UnicodeBlock block = Character.UnicodeBlock.of(s.charAt(i));
            if (block != Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                    && block != Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A) {
                return false;
            }
        }
        return true;
    }

    /** 查词时忽略的字符: 空白与标点 */
    public static boolean isIgnoredChar(char c) {
        // Any character that is neither a letter nor a digit is ignored, such as ',', '。' or a
        // space; CJK ideographs count as letters and are kept.
        return Character.isWhitespace(c) || !Character.isLetterOrDigit(c);
    }

    public static boolean isUrl(String s) {
        return s != null && (s.startsWith("http://") || s.startsWith("https://"));
    }

    /** 标题: 去掉两边空白与书名号 */
    public static String formatTitle(String title) {
        if (title == null) return "";
        // After trimming, only one leading 《 and one trailing 》 are removed, so "《书》" gives "书"
        // and marks inside the title stay.
        return title.trim().replaceAll("^《|》$", "");
    }

    /** 百分比, 保留一位小数; total 为 0 时为 0 */
    public static String calcPercent(int passed, int total) {
        // passed 1 and total 3 give 33.333…, formatted as "33.3". Locale.US keeps a dot as the
        // decimal separator whatever the device locale.
        float percent = total == 0 ? 0 : passed * 100f / total;
        return String.format(java.util.Locale.US, "%.1f", percent);
    }
}
