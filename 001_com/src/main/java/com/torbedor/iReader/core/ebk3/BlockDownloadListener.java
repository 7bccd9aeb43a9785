/*
 * Three argument-free signals, so the listener must already know which book and chapter it
 * follows.
 */
package com.torbedor.iReader.core.ebk3;

/**
 * Hears a single chapter download: it started, its chapter was appended to the book, or it
 * failed.
 */
public interface BlockDownloadListener {
    void onStart();

    void onFinish();

    void onError();
}
