/*
 * Result holder filled by HttpJsonChannel: the server's code and message, plus the body parsed
 * into T.
 */
package com.torbedor.iReader.idea;

import com.android.internal.util.Predicate;

public class ResponseWrapper<T> {

    public int code;
    public String message;
    public T body;

    public ResponseWrapper() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

}
