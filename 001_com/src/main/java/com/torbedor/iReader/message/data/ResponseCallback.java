/*
 * Defines a request callback with one required success method and optional failure handling.
 */
package com.torbedor.iReader.message.data;

/**
 * Result of a message-centre request. A failure is reported through onError; implementations
 * override onError or onFailure, whichever name they use.
 */
public interface ResponseCallback<T> {
    void onSuccess(T result);

    /**
     * Callers report failures here; if neither default is overridden, the exception is dropped.
     */
    default void onError(Exception e) {
        onFailure(e);
    }

    default void onFailure(Exception e) {
    }
}
