/*
 * Plain record with public, non-final fields, passed to the request, cancel and progress
 * callbacks, so all of them see the same key download's state.
 */
package com.torbedor.iReader.core.ebk3;

/**
 * One chapter-key download of a book: where it starts, the next chapter to fetch, the last
 * chapter, the pack URL and how many chapters came so far.
 */
public class ChapKeyInfo {
    public int bookId;
    public String keyName;
    public int startChapIndex;
    public int nextChapIndex;
    public int maxChapIndex;
    public String downloadUrl;
    public int downloadCount;
    public int unzippedCount;
}
