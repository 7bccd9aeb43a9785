/*
 * Holds two public strings, first and second, with no behavior.
 */
package com.torbedor.iReader.bookshelf.item;

public class StringPair {
    public StringPair() {
    }

    public String first;
    public String second;
}
