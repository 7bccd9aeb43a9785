package com.torbedor.iReader.handwrite.engine;

import com.android.internal.util.Predicate;

/**
 * When built by NoteEngine.toSummary, pageCount is at least 1.
 */
public class NoteInfo {
    public String noteId;
    public String title;
    public long createTime;
    public String coverPath;
    public long modifyTime;
    public int dirPath;
    public String fileName;
    public int pageCount;
    /**
     * What the shelf record keeps as ISBN and author: the title and the note id, as
     * BookshelfImporter stores them.
     */
    public String isbn;
    public String author;

    public NoteInfo() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }
}
