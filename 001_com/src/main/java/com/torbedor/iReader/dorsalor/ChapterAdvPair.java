/*
 * Plain holder pairing a text label with an integer count.
 */
package com.torbedor.iReader.dorsalor;

public class ChapterAdvPair {
    public String label;
    public int count;
}
