/*
 * Holds one hit as three public strings; the start and end are the layout engine's position
 * strings, and the start is where the reader jumps.
 */
package com.torbedor.iReader.read.Search;

/**
 * One place in the book where the searched words stand: where the hit starts and ends, and the
 * text around it.
 */
public class SearchItem {
    public String mSearchPositionS;
    public String mSearchPositionE;
    public String mSearchSummary;

    public SearchItem(String positionS, String positionE, String summary) {
        mSearchPositionS = positionS;
        mSearchPositionE = positionE;
        mSearchSummary = summary;
    }
}
