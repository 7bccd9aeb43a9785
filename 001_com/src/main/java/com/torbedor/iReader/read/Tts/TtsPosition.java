/*
 * Holds a sentence's start and end positions, which are fixed at construction, plus page-break
 * marks that callers set afterwards.
 */
package com.torbedor.iReader.read.Tts;

/**
 * Where a spoken sentence stands in the book. When it runs over a page break, acrossPage is set
 * and pageTailStart/pageTailEnd give the break as fractions of the sentence; hasAcrossPage
 * records that the mark has already moved to the next page.
 */
class TtsPosition {
    final String startPosition;
    final String endPosition;
    boolean acrossPage;
    float pageTailStart;
    float pageTailEnd;
    boolean hasAcrossPage;

    TtsPosition(String startPosition, String endPosition) {
        this.startPosition = startPosition;
        this.endPosition = endPosition;
    }
}
