/*
 * The constructor sets both values at once; the fields stay public, so receivers read them
 * directly.
 */
package com.torbedor.iReader.JNI.ui;

/**
 * The two numbers that come with an engine message, e.g. a chapter index and a page.
 */
public class JNIMessageInts {
    public int x;
    public int y;

    public JNIMessageInts(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
