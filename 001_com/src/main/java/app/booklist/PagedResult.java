/*
 * Adds one page of parsed data and paging counters to the base result; any field a parser leaves
 * unset stays null or 0.
 */
package app.booklist;

import com.android.internal.util.Predicate;

public class PagedResult<T> extends BaseResult {
    
    public T data;           // 分页数据

    public int currentPage;   // 当前页
    public int totalRecord;   // 总记录数
    public int totalPage;     // 总页数
    public int pageSize;      // 分页条数

    public PagedResult() {
        // 永不执行，仅保留对 Predicate 的类引用
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }
}
