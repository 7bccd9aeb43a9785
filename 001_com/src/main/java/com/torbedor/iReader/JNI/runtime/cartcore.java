/*
 * Keeps a path, a token and a token status for one chapter file. openBook checks only that the
 * path names a readable regular file. The read calls return -1 and leave out untouched, and
 * getEpubHeader always gives null. decodeHeader returns a file's trimmed text only when it begins
 * with '{'.
 */
package com.torbedor.iReader.JNI.runtime;

import java.io.File;

/**
 * Stand-in for the native decoder of protected comic chapters, which is not here (a renderer
 * that is not rebuilt). It keeps its path, token and token status. Open answers 0 for a readable
 * chapter file and 408 (can't open) for any other; it decodes nothing: image data and online
 * pages answer -1, which the page loader takes as a failed page, and a chapter file's header is
 * null. A downloaded head file that holds its header in the clear (JSON) is read as it is, so a
 * chapter download goes on to the chapter's file; any other head gives null.
 */
public class cartcore {
    private final String mPath;
    private String mToken;
    private boolean mTokenStatus;

    public cartcore(String path) {
        mPath = path;
    }

    public static String getEpubHeader(String path) {
        return null;
    }

    public static String decodeHeader(String path) {
        String text = com.torbedor.iReader.tools.FILE.read(path);
        // The trim comes before the check, so surrounding whitespace does not matter: "
        // {\"a\":1}\n" yields {"a":1}. A null read, or text not starting with '{', yields null.
        return text != null && text.trim().startsWith("{") ? text.trim() : null;
    }

    public void setToken(String tokenFile) {
        mToken = tokenFile;
    }

    public boolean isTokenStatus() {
        return mTokenStatus;
    }

    public void setTokenStatus(boolean status) {
        mTokenStatus = status;
    }

    public int openBook() {
        // canRead and isFile must both hold, so a directory or an unreadable file gives 408. A
        // null path short-circuits before any File is built.
        return mPath != null && new File(mPath).canRead() && new File(mPath).isFile() ? 0 : 408;
    }

    /**
     * Writes nothing into out and returns -1 whatever the offset or index.
     */
    public int getImageData(int offset, int index, byte[] out) {
        return -1;
    }

    public int decodeOnlinePage(int bookId, int chapterId, byte[] out) {
        return -1;
    }

    public void closeCart() {
        // Only the status is reset; the path and token stay, so a later openBook checks the same
        // path again.
        mTokenStatus = false;
    }
}
