/*
 * Fills $$key$$ placeholders in template text. collectKeys scans for pairs of markers and gathers
 * the names between them. fillKeys then replaces each collected placeholder with its map value, or
 * with an empty string when the map has none. The remaining public methods are entry points that
 * run these two steps.
 */
package com.torbedor.iReader.tools;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 模板填充: 模板里的 $$键$$ 换成 map 中该键的值
 */
public class HtmlTemplate {

    public static final String MARK = "$$";

    /** 模板里出现的全部键 */
    public static Set<String> collectKeys(String template, String mark) {
        Set<String> keys = new HashSet<>();
        if (template == null) return keys;
        int from = 0;
        while (true) {
            // Markers pair up from left to right. In a$$x$$b$$y$$ the keys are x and y. An
            // unmatched final marker is ignored, and two adjacent markers give an empty key.
            int start = template.indexOf(mark, from);
            if (start < 0) break;
            int end = template.indexOf(mark, start + mark.length());
            if (end < 0) break;
            keys.add(template.substring(start + mark.length(), end));
            from = end + mark.length();
        }
        return keys;
    }

    /** 只替换 keys 中的键, map 里没有的键换成空串 */
    public static String fillKeys(String template, Map<String, String> map, Set<String> keys) {
        if (template == null) return null;
        String result = template;
        for (String key : keys) {
            String value = map.get(key);
            // replace changes every occurrence of the placeholder in one call, so a key used
            // several times needs only one pass.
            result = result.replace(MARK + key + MARK, value == null ? "" : value);
        }
        return result;
    }

    public static String fill(String template, Map<String, String> map) {
        return fillKeys(template, map, collectKeys(template, MARK));
    }

    public static String render(String template, Map<String, String> map) {
        return fill(template, map);
    }

    public static String format(String template, Map<String, String> map) {
        return fill(template, map);
    }

    /** 读模板文件并填充, 读不到返回 null */
    public static String fillTemplate(String templatePath, Map<String, String> map) {
        String template = FILE.read(templatePath);
        // A missing or unreadable template file returns null instead of a filled string.
        return template == null ? null : fill(template, map);
    }
}
