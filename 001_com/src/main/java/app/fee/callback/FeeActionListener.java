/*
 * Adds a cancel callback alongside the success and failure callbacks.
 */
package app.fee.callback;

import com.torbedor.iReader.message.data.ActionCallback;

public interface FeeActionListener<T> extends ActionCallback<T>{
    void onActionCancel(T result);
}
