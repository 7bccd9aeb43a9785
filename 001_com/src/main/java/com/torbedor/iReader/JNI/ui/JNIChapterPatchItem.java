/*
 * Plain public fields. The constructor sets id, path and htmlData, and leaves forbidSelfPage false
 * until a caller sets it.
 */
package com.torbedor.iReader.JNI.ui;

/**
 * An HTML block that the app appends at a chapter's end (gift, vote, ad, recommendation): its
 * id, the path it stands for and its bytes. With forbidSelfPage set it does not take a page of
 * its own.
 */
public class JNIChapterPatchItem {
    public String id;
    public String path;
    public byte[] htmlData;
    public boolean forbidSelfPage;

    public JNIChapterPatchItem(String id, String path, byte[] htmlData) {
        this.id = id;
        this.path = path;
        this.htmlData = htmlData;
    }

    @Override
    public String toString() {
        // Prints the byte count, not the bytes, and size 0 when htmlData is null, so logging a
        // half-built item never throws.
        return "JNIChapterPatchItem{id=" + id + ", path=" + path + ", size="
                + (htmlData == null ? 0 : htmlData.length) + ", forbidSelfPage=" + forbidSelfPage + "}";
    }
}
