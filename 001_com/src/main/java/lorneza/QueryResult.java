/*
 * Extends the reply envelope with a typed body, which fastjson fills through a TypeReference.
 * Success now also requires a non-null body.
 */
package lorneza;

import com.alibaba.fastjson.annotation.JSONField;
import com.android.internal.util.Predicate;

public class QueryResult<T> extends BaseResult {

    @JSONField(name = "body")
    public T body;

    public QueryResult() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Copies only code and msg. body stays null, so the copy reports isSuccess false until a body
     * is set.
     */
    public QueryResult(QueryResult other) {
        this.code = other.code;
        this.msg = other.msg;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public boolean hasBody() {
        return body != null;
    }

    @Override
    public boolean isSuccess() {
        return super.isSuccess() && hasBody();
    }

    @Override
    public String toString() {
        return "QueryResult{" +
                "body=" + body +
                '}';
    }
}
