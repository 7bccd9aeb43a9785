/*
 * Extends the image request with a book's details and the note's type and vote count. OtherShare
 * uses mBookUrl as the link it appends to the text.
 */
package com.torbedor.iReader.Platform.Share;

/** Share request for a note, idea or comment of a book; ShareStatus builds the share card from it. */
public class MessageReqNote extends MessageReqImage {
    public String mBookName;
    public String mBookId;
    public String mChapterId;
    public String mAuthor;
    public String mBookUrl;
    /** The book's cover on this device. */
    public String mIconPath;
    /**
     * An int count, 0 unless the caller sets it.
     */
    public int mVoteNum;
    public int mNoteType;

    /**
     * Leaves every field at its default (null or 0) for the caller to fill one by one.
     */
    public MessageReqNote() {
        super();
    }

    public MessageReqNote(String title, String content, String summary, String pos, String type, String imageURL) {
        super(title, content, summary, pos, type, imageURL);
    }
}
