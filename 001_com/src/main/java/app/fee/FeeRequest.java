/*
 * Plain holder for a fee request's book and chapter ids, token, URL and type string.
 */
package app.fee;

import com.android.internal.util.Predicate;

public class FeeRequest {
    public int bookId ;
    public int chapterId ;
    public String token ;
    public String url ;
    public String type ;

    public FeeRequest() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }
}
