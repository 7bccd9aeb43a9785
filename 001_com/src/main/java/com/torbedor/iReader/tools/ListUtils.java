/*
 * Set difference on lists: returns a new list holding the first list's elements that are not in
 * the second, keeping their order, and neither input is modified.
 */
package com.torbedor.iReader.tools;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表运算
 */
public class ListUtils {

    /** a 中不在 b 里的元素; b 为空时为 a 的拷贝 */
    public static <T> List<T> subtract(List<T> a, List<T> b) {
        if (a == null) return null;
        List<T> result = new ArrayList<>(a);
        // removeAll drops every copy of a matching element, compared by equals: [1,2,2,3] minus
        // [2] gives [1,3].
        if (b != null) result.removeAll(b);
        return result;
    }
}
