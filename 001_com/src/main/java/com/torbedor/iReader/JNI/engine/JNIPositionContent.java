/*
 * A mutable holder whose three public fields are set directly and never validated.
 */
package com.torbedor.iReader.JNI.engine;

/**
 * A piece of the book's text for reading aloud, with the positions where it starts and ends.
 */
public class JNIPositionContent {
    public String content;
    public String posStart;
    public String posEnd;
}
