/*
 * A mutable pair. mPos is an Object that this type never reads; it only carries it alongside the
 * sentence.
 */
package com.torbedor.iReader.Plug.Tts;

/**
 * A sentence to speak, with the position in the book that the app gave it.
 */
public class TTSContent {
    public Object mPos;
    public String mContent;

    public TTSContent(Object pos, String content) {
        mPos = pos;
        mContent = content;
    }
}
