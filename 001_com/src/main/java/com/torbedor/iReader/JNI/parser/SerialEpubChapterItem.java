/*
 * Adds no fields or behavior of its own; the constructor only passes the name and index up.
 */
package com.torbedor.iReader.JNI.parser;

/**
 * A chapter of a serialized epub: besides the EBK3 fields, its files, word counts and sizes,
 * each a ";"-separated list.
 */
public class SerialEpubChapterItem extends EBK3ChapterItem {

    public SerialEpubChapterItem(String name, int chapIndex) {
        super(name, chapIndex);
    }
}
