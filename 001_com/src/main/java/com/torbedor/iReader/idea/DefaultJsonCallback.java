/*
 * Base JsonCallback that passes each response through transform unchanged and ignores raw HTTP
 * events, leaving subclasses to handle success and error.
 */
package com.torbedor.iReader.idea;

import com.android.internal.util.Predicate;
import com.torbedor.net.HttpRequestTask;

public abstract class DefaultJsonCallback<T> implements JsonCallback<T> {

    public DefaultJsonCallback() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public ResponseWrapper transform(ResponseWrapper<T> data) {
        return data;
    }

    @Override
    public void onHttpEvent(final HttpRequestTask httpRequestTask, final int event, final Object object) {
    }

}
