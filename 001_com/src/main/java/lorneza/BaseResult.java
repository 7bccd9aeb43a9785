/*
 * Common envelope for JSON replies: fastjson fills code and msg, and isSuccess checks code against
 * CODE_SUCCESS. Because code starts at -1, a reply without a code fails.
 */
package lorneza;

import com.alibaba.fastjson.annotation.JSONField;
import com.android.internal.util.Predicate;

public class BaseResult {
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_ALT = 1;
    @JSONField(name = "code")
    public int code = -1;
    @JSONField(name = "msg")
    public String msg = "";

    public BaseResult() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public boolean isSuccess() {
        return code == CODE_SUCCESS;
    }
}
