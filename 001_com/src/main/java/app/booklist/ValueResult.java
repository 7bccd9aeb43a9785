/*
 * Adds a single parsed value and a count to the base result; if unset, they stay null and 0.
 */
package app.booklist;

import com.android.internal.util.Predicate;

public class ValueResult<T> extends BaseResult {
    
    public T value;         // 数据
    public int times;       // 次数

    public ValueResult() {
        // 永不执行，仅保留对 Predicate 的类引用
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }
}
