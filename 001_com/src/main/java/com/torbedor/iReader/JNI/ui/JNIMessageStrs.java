/*
 * Two public strings: the no-argument constructor leaves both null, and the other sets both
 * together.
 */
package com.torbedor.iReader.JNI.ui;

/**
 * The text that comes with an engine message, e.g. a position, a link or a tip.
 */
public class JNIMessageStrs {
    public String str1;
    public String str2;

    public JNIMessageStrs() {
    }

    public JNIMessageStrs(String str1, String str2) {
        this.str1 = str1;
        this.str2 = str2;
    }
}
