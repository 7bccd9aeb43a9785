/*
 * An interface only: each implementation answers the format checks and gives its paths itself.
 * getAbsolutePath and getFullPath are separate methods, so an implementation may return different
 * values for them.
 */
package com.torbedor.iReader.bookshelf.item;

/**
 * A book file of the local file lists (the file browser's and the scan index's items): its
 * path, its book type and the format checks that choose how it opens.
 */
public interface BookFile {
    boolean isCHM();

    boolean isHTML();

    boolean isPDF();

    boolean isOffice();

    boolean isHWN();

    int getBookType();

    String getAbsolutePath();

    String getFullPath();
}
