/*
 * Receives the start, the running page count and the end of the engine's page division of a book.
 */
package com.torbedor.iReader.JNI.engine;

/**
 * Progress of the engine's page division of a book.
 */
public interface JNIDividePageCallback {
    void onStart();

    void onEnd();

    void onChange(int totalCount);
}
