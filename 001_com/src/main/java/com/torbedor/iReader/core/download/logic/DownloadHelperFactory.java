/*
 * Maps a type code to its helper: 26 and 27 share BookDownloadHelper, 28 gets
 * CartoonChapterLoader, and any other code returns null, which callers must check for.
 */
package com.torbedor.iReader.core.download.logic;

public class DownloadHelperFactory {

    public static BaseDownloadHelper createHelper(int type, int bookId) {
        BaseDownloadHelper helper = null;
        switch (type) {
            case 26:
            case 27:
                helper = new BookDownloadHelper(type, bookId);
                break;
            case 28:
                helper = new com.torbedor.iReader.cartoon.download.CartoonChapterLoader(type, bookId);
                break;
            default:
                break;
        }
        return helper;
    }

}
