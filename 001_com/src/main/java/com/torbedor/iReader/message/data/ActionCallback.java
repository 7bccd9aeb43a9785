/*
 * Defines a callback whose success and failure methods both receive a value of type T, so a failed
 * action can still hand back a result.
 */
package com.torbedor.iReader.message.data;

/**
 * Outcome of a message-centre action (mark read, delete, query): success or failure with its value.
 */
public interface ActionCallback<T> {
    void onActionSuccess(T result);

    void onActionFailed(T result);
}
