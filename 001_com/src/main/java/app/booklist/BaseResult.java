/*
 * Holds the reply code, -1 until a parser sets it, and the message for both result types.
 */
package app.booklist;

import com.android.internal.util.Predicate;

public class BaseResult {
    
    public int code = -1;
    public String message = "";

    public BaseResult() {
        // 永不执行，仅保留对 Predicate 的类引用
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }
}
