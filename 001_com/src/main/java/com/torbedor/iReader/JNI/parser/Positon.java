/*
 * Two public ints that both stay 0 until a parser sets them.
 */
package com.torbedor.iReader.JNI.parser;

/**
 * A reading position parsed from its stored string: the chapter and the offset in it.
 */
public class Positon {
    public int mChapIndex;
    public int mOffset;
}
